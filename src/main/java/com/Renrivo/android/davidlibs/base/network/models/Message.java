package com.renrivo.android.davidlibs.base.network.models;

/**
 * Class representing a message of the WebBox API
 *
 */
public class Message
{
    private int Code;
    private String Text;
    private String key;

    /**
     * Constructor
     */
    public Message()
    {

    }

    public int getCode()
    {
        return Code;
    }

    public String getText()
    {
        return Text;
    }

    public String getKey()
    {
        return key;
    }
}
