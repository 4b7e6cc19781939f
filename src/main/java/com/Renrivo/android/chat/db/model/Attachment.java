/*
 * Local attachment that adds a device file path and a creation stamp to the network attachment,
 * and converts back to a plain network attachment for sending. getNetworkAttachment copies only
 * the network fields, so the path and stamp stay on the device side. The two date getters turn the
 * inherited FileTime and SendTime strings into longs. Each first tries the text as a plain number,
 * then as a timestamp read in UTC.
 */
package com.renrivo.android.chat.db.model;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Attachment extends com.renrivo.android.davidlibs.chat.network.models.Attachment {

    private String LocalPath;
    /**
     * -1 marks an attachment whose setGeneratedTime was never called; setGeneratedTime replaces it
     * with the current wall-clock milliseconds.
     */
    private long m_generatedTime = -1;

    public Attachment() {
    }

    public Attachment(com.renrivo.android.davidlibs.chat.network.models.Attachment a) {
        super(a);
    }

    public com.renrivo.android.davidlibs.chat.network.models.Attachment getNetworkAttachment() {
        return getNetworkAttachment(this);
    }

    /**
     * Builds a fresh network attachment and copies the thirteen network fields from the given one
     * into it; LocalPath and the generated time are not carried over.
     */
    public com.renrivo.android.davidlibs.chat.network.models.Attachment getNetworkAttachment(com.renrivo.android.chat.db.model.Attachment attachment) {
        com.renrivo.android.davidlibs.chat.network.models.Attachment networkAttachment = new com.renrivo.android.davidlibs.chat.network.models.Attachment();

        networkAttachment.setContentType(attachment.getContentType());
        networkAttachment.setConversationID(attachment.getConversationID());
        networkAttachment.setDescription(attachment.getDescription());
        networkAttachment.setMessageID(attachment.getMessageID());
        networkAttachment.setName(attachment.getName());
        networkAttachment.setSender(attachment.getSender());
        networkAttachment.setSize(attachment.getSize());
        networkAttachment.setFileTime(attachment.getFileTime());
        networkAttachment.setSendTime(attachment.getSendTime());
        networkAttachment.setID(attachment.getID());
        networkAttachment.setClientID(attachment.getClientID());
        networkAttachment.setCRC(attachment.getCRC());
        networkAttachment.setThumbnail(attachment.getThumbnail());

        return networkAttachment;

    }

    public String getLocalPath() {
        return LocalPath;
    }

    public void setLocalPath(String mLocalPath) {
        LocalPath = mLocalPath;
    }

    public boolean isLocalStored() {

        // A null path returns false without touching the file system; otherwise existence is
        // checked at call time, so a file removed later flips the result.
        return LocalPath != null && new File(LocalPath).exists();

    }

    public void setGeneratedTime() {
        m_generatedTime = new Date().getTime();
    }

    public long getGeneratedTime() {
        return m_generatedTime;
    }

    public long getDateAsLong() {
        long time = 0;

        // Null FileTime yields 0. A numeric string is returned as is; any other text is parsed as
        // a seconds-precision timestamp in UTC, and trailing text after the seconds is ignored by
        // parse. A failed parse also yields 0.
        if (FileTime != null) {
            try {
                time = Long.parseLong(FileTime);
            } catch (NumberFormatException e) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = null;
                try {
                    d = dateFormat.parse(FileTime);
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
                if (d != null) {
                    time = d.getTime();
                }
            }
        }

        return time;
    }

    /**
     * Accepts the same two formats as getDateAsLong, reading SendTime. Null or unparsable text
     * yields 0.
     */
    public long getSendDateAsLong() {
        long time = 0;

        if (SendTime == null) {
            return time;
        }

        try {
            time = Long.parseLong(SendTime);
        } catch (NumberFormatException e) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = null;
            try {
                d = dateFormat.parse(SendTime);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }

            if (d != null) {
                time = d.getTime();
            }
        }

        return time;
    }

}
