/*
 * Holds one chat message: its sender, conversation, time stamps, flags, text and attached files.
 * Its getters return the stored fields, except getText, which passes the stored text through
 * StringHelper.replaceEmojis. The copy constructor reads every value through those getters.
 */
package com.renrivo.android.davidlibs.chat.network.models;

import com.renrivo.android.chat.shared.helper.StringHelper;

import java.util.ArrayList;

public class Message {
    protected int Attachments;
    protected String ClientID;
    protected String Conversation;
    private boolean FromMobile;
    protected boolean Read;
    protected String SendTime;
    protected String Sender;
    private int SystemMessage;
    protected String Text;
    protected String TimeStamp;
    protected String id;
    private ArrayList<Attachment> AttachedFiles;

    public Message() {
    }

    public Message(Message m) {
        this.Attachments = m.getAttachments();
        this.ClientID = m.getClientID();
        this.Conversation = m.getConversation();
        this.FromMobile = m.isFromMobile();
        this.Read = m.isRead();
        this.SendTime = m.getSendTime();
        this.Sender = m.getSender();
        this.SystemMessage = m.getSystemMessage();
        // The copy stores the processed text rather than the raw field, so calling getText on the
        // copy runs replaceEmojis a second time on text that was already processed.
        this.Text = m.getText();
        this.TimeStamp = m.getTimeStamp();
        this.id = m.getId();
        // The copy and the source share one AttachedFiles list.
        this.AttachedFiles = m.getAttachedFiles();
    }

    public int getAttachments() {
        return Attachments;
    }

    public String getClientID() {
        return ClientID;
    }

    public String getConversation() {
        return Conversation;
    }

    public boolean isFromMobile() {
        return FromMobile;
    }

    public boolean isRead() {
        return Read;
    }

    public String getSendTime() {
        return SendTime;
    }

    public String getSender() {
        return Sender;
    }

    public int getSystemMessage() {
        return SystemMessage;
    }

    public String getText() {
        // Runs on every call and does not change the stored field.
        return StringHelper.replaceEmojis(Text);
    }

    public String getTimeStamp() {
        return TimeStamp;
    }

    public String getId() {
        return id;
    }

    public ArrayList<Attachment> getAttachedFiles() {
        return AttachedFiles;
    }
}
