package com.renrivo.android.davidlibs.base.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.Server;

/**
 * Response class for WebBox API info requests
 *
 */
public class ServerInfoResponse extends BaseResponse
{
    private Server Server;

    /**
     * Constructor
     */
    public ServerInfoResponse()
    {
    }

    /**
     * Returns the WebBox information
     *
     * @return Server
     */
    public Server getServer()
    {
        return Server;
    }
}
