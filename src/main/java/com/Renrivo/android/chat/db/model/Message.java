/*
 * Local message that adds a creation stamp and setters for inherited fields to the network
 * message, and reads SendTime as epoch milliseconds.
 */
package com.renrivo.android.chat.db.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Message extends com.renrivo.android.davidlibs.chat.network.models.Message {

    /**
     * -1 until setGeneratedTime stores the current wall-clock milliseconds.
     */
    private long m_generatedTime = -1;

    public Message() {
    }

    public Message(com.renrivo.android.davidlibs.chat.network.models.Message msg) {
        super(msg);
    }

    public void setText(String text) {
        Text = text;
    }

    public void setTimeStamp(String timeStamp) {
        TimeStamp = timeStamp;
    }


    public void setClientID(String clientID) {
        ClientID = clientID;
    }

    public void setGeneratedTime() {
        m_generatedTime = new Date().getTime();
    }

    public long getGeneratedTime() {
        return m_generatedTime;
    }

    public void setSender(String sender) {
        Sender = sender;
    }

    public void setConversationID(String conversationID) {
        this.Conversation = conversationID;
    }

    public void setAttachments(int attachments) {
        Attachments = attachments;
    }

    public long getDateAsLong() {
        // Unlike the attachment getters there is no plain-number fallback: SendTime must start
        // with seconds-precision text, read as UTC, or the result is 0.
        SimpleDateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        standardDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try {
            d = standardDateFormat.parse(SendTime);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        if (d != null) {
            return d.getTime();
        } else {
            return 0;
        }
    }

}
