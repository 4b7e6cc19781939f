package com.renrivo.android.davidlibs.base.network.models;

/**
 * Class representing a redirect of the WebBox API
 *
 */
public class Redirect
{
    private int    Code;
    private String url;

    /**
     * Constructor
     */
    public Redirect()
    {

    }

    public int getCode()
    {
        return Code;
    }

    public String getUrl()
    {
        return url;
    }
}
