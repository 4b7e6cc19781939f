/*
 * Holds a WebBox user's name, id, e-mail list, image and chat settings, filled field by field from
 * JSON. The copy constructor copies each field reference, so the e-mail list and the Image object
 * are shared with the source user. After construction, only the chat state and the chat location
 * can be changed, through the two setters.
 */
package com.renrivo.android.davidlibs.base.network.models;

import java.util.ArrayList;

/**
 * Class representing a user of the WebBox API
 *
 */
public class User
{
    protected boolean           ChatAllowed;
    protected String            ChatLocation;
    protected int               ChatState;
    protected String            Name;
    private   ArrayList<String> eMail;
    protected String            id;
    protected Image             Image;

    public User()
    {
        //Necessary for serialization
    }

    /**
     * The user argument must be non-null, or the first getter call throws NullPointerException.
     */
    public User(final User user)
    {
        ChatAllowed = user.isChatAllowed();
        ChatLocation = user.getChatLocation();
        ChatState = user.getChatState();
        Name = user.getName();
        eMail = user.geteMail();
        id = user.getId();
        Image = user.getImage();
    }

    public boolean isChatAllowed()
    {
        return ChatAllowed;
    }

    public String getChatLocation()
    {
        return ChatLocation;
    }

    public int getChatState()
    {
        return ChatState;
    }

    public String getName()
    {
        return Name;
    }

    public ArrayList<String> geteMail()
    {
        return eMail;
    }

    public String getId()
    {
        return id;
    }

    public Image getImage()
    {
        return Image;
    }

    public void setChatState(final int chatState)
    {
        ChatState = chatState;
    }

    public void setChatLocation(final String chatLocation)
    {
        ChatLocation = chatLocation;
    }
}
