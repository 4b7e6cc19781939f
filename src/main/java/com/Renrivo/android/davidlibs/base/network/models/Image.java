package com.renrivo.android.davidlibs.base.network.models;

/**
 * Class representing the image of a user of the WebBox API
 */
public class Image
{
    private String key;

    public Image()
    {

    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }
}
