/*
 * Local conversation that adds creation time, a paging flag, a client ID, a multiple-name string,
 * an image key and a query user ID to the network conversation, plus setters for inherited fields.
 * getDBMessage wraps the inherited message as a local Message.
 */
package com.renrivo.android.chat.db.model;

import java.util.ArrayList;

public class Conversation extends com.renrivo.android.davidlibs.chat.network.models.Conversation {

    private long m_creationTime;
    /**
     * Starts true, so a new conversation counts as having more to load until
     * setIsMoreAvailable(false) is called.
     */
    private boolean m_isMoreAvailable = true;
    private String m_clientID;
    private String m_multipleName;
    private String m_imageKey;
    private String m_queryUserID;

    public Conversation() {
    }

    /**
     * Copies the local extras and the inherited basics, but not m_creationTime or the inherited
     * message, so the copy's creation time stays 0.
     */
    public Conversation(Conversation con) {
        m_clientID = con.getClientID();
        m_multipleName = con.getMultipleName();
        m_isMoreAvailable = con.isMoreAvailable();
        IsGroup = con.isGroup();
        Name = con.getName();
        Owner = con.getOwner();
        Participants = con.getParticipants();
        Unread = con.getUnread();
        id = con.getId();
        m_imageKey = con.getImageKey();
        m_queryUserID = con.getQueryUserID();
    }

    public Conversation(com.renrivo.android.davidlibs.chat.network.models.Conversation con) {
        super(con);
    }

    public void setId(String ID) {
        this.id = ID;
    }

    public void setGroup(boolean isGroup) {
        IsGroup = isGroup;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setMultipleName(String multipleName) {
        m_multipleName = multipleName;
    }

    public String getMultipleName() {
        return m_multipleName;
    }

    public Message getDBMessage() {
        // Returns a new wrapper on each call, built from the inherited message; null when there is
        // none.
        if (Message != null) {
            return new Message(this.Message);
        }
        return null;
    }

    public boolean isMoreAvailable() {
        return m_isMoreAvailable;
    }

    public void setIsMoreAvailable(boolean isMoreAvailable) {
        m_isMoreAvailable = isMoreAvailable;
    }

    public void setParticipants(ArrayList<String> participants) {
        Participants = participants;
    }

    public String getClientID() {
        return m_clientID;
    }

    public void setClientID(String id) {
        m_clientID = id;
    }

    public void setCreationTime(long timestamp) {
        m_creationTime = timestamp;
    }

    public long getCreationTime() {
        return m_creationTime;
    }

    public void setOwner(String owner) {
        Owner = owner;
    }

    public String getImageKey() {
        return m_imageKey;
    }

    public void setImageKey(String key) {
        m_imageKey = key;
    }

    public String getQueryUserID() {
        return m_queryUserID;
    }

    public void setQueryUserID(String ID) {
        m_queryUserID = ID;
    }

}
