package com.renrivo.android.davidlibs.base.network.models.request;

/**
 * ServerInfoRequest class for the WebBox API.
 *
 */
public class ServerInfoRequest extends BaseRequest
{
    /**
     * Constructor
     */
    public ServerInfoRequest(final String method)
    {
        super(method);
    }
}
