/*
 * Local user that adds creation time and an own-user flag to the network user, with setters for
 * the inherited name, chat state, location, chat permission and image.
 */
package com.renrivo.android.chat.db.model;

import com.renrivo.android.davidlibs.base.network.models.Image;

public class User extends com.renrivo.android.davidlibs.base.network.models.User {

    private long m_creationTime;
    private boolean m_ownUser, m_deleted;

    public User() {
    }

    public User(com.renrivo.android.davidlibs.base.network.models.User user) {
        super(user);
    }

    public void setID(String userID) {
        this.id = userID;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public void setChatState(int chatState) {
        ChatState = chatState;
    }

    public void setLocation(String location) {
        ChatLocation = location;
    }

    public void setCreationTime(long timestamp) {
        m_creationTime = timestamp;
    }

    public long getCreationTime() {
        return m_creationTime;
    }

    public void setOwnUser(boolean own) {
        m_ownUser = own;
    }

    public boolean isOwnUser() {
        return m_ownUser;
    }

    public void setChatAllowed(boolean allowed) {
        ChatAllowed = allowed;
    }

    public void setImageKey(String key) {
        // Replaces the whole image with a new one holding only the key, so any other image fields
        // set earlier are dropped.
        Image image = new Image();
        image.setKey(key);
        Image = image;
    }

}
