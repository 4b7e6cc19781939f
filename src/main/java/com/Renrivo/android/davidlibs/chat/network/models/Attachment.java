/*
 * Holds the details of one chat attachment: its ids, name, description, sender, size, times,
 * checksum and an optional Thumbnail. Callers fill it through the setters and read it through the
 * getters, and the copy constructor builds a new instance from an existing one. No method checks
 * or converts a value, so whatever a setter receives is what the matching getter returns.
 */
package com.renrivo.android.davidlibs.chat.network.models;

public class Attachment {
    protected String ContentType;
    protected String ConversationID;
    protected String Description;
    protected String MessageID;
    protected String Name;
    protected String Sender;
    protected long Size;
    protected String FileTime;
    protected String SendTime;
    protected String id;
    protected String ClientID;
    protected long crc;
    protected Thumbnail Thumbnail;

    /**
     * Leaves every String and the Thumbnail null and both Size and crc at 0 until the setters are
     * called.
     */
    public Attachment() {
    }

    /**
     * Copies field by field through the getters; a null argument throws a NullPointerException on
     * the first call.
     */
    public Attachment(Attachment attachment) {
        this.ContentType = attachment.getContentType();
        this.ConversationID = attachment.getConversationID();
        this.Description = attachment.getDescription();
        this.MessageID = attachment.getMessageID();
        this.Name = attachment.getName();
        this.Sender = attachment.getSender();
        this.Size = attachment.getSize();
        this.FileTime = attachment.getFileTime();
        this.SendTime = attachment.getSendTime();
        this.id = attachment.getID();
        this.ClientID = attachment.getClientID();
        this.crc = attachment.getCRC();
        // Only the reference is copied, so both attachments share one Thumbnail and a setter
        // called on it shows up in both.
        this.Thumbnail = attachment.getThumbnail();
    }

    public String getContentType() {
        return ContentType;
    }

    public String getConversationID() {
        return ConversationID;
    }

    public String getDescription() {
        return Description;
    }

    public String getMessageID() {
        return MessageID;
    }

    public String getName() {
        return Name;
    }

    public String getSender() {
        return Sender;
    }

    public long getSize() {
        return Size;
    }

    public String getFileTime() {
        return FileTime;
    }

    public String getSendTime() {
        return SendTime;
    }

    public String getID() {
        return id;
    }

    public String getClientID() {
        return ClientID;
    }

    public long getCRC() {
        return crc;
    }

    public Thumbnail getThumbnail() {
        return Thumbnail;
    }

    public void setContentType(String contentType) {
        this.ContentType = contentType;
    }

    public void setConversationID(String conversationID) {
        this.ConversationID = conversationID;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public void setMessageID(String messageID) {
        this.MessageID = messageID;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setSender(String sender) {
        this.Sender = sender;
    }

    public void setSize(long size) {
        this.Size = size;
    }

    public void setFileTime(String fileTime) {
        this.FileTime = fileTime;
    }

    public void setSendTime(String sendTime) {
        this.SendTime = sendTime;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setClientID(String clientID) {
        this.ClientID = clientID;
    }

    /**
     * Stores the value as given; nothing here computes or checks a checksum against the content.
     */
    public void setCRC(long crc) {
        this.crc = crc;
    }

    public void setThumbnail(Thumbnail thumbnail) {
        this.Thumbnail = thumbnail;
    }
}
