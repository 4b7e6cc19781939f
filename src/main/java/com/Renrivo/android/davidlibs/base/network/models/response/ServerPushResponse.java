package com.renrivo.android.davidlibs.base.network.models.response;

/**
 * Response class for WebBox API push requests
 *
 */
public class ServerPushResponse extends BaseResponse
{
    /**
     * Constructor
     */
    public ServerPushResponse()
    {
    }
}
