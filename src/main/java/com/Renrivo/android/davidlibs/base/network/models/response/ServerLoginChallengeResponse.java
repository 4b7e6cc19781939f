package com.renrivo.android.davidlibs.base.network.models.response;

/**
 * Response class for WebBox API challenge requests
 *
 */
public class ServerLoginChallengeResponse extends BaseResponse
{
    private String AccessKey;

    /**
     * Constructor
     */
    public ServerLoginChallengeResponse()
    {
    }

    /**
     * Returns the AccessKey
     *
     * @return (String) AccessKey
     */
    public String getAccessKey()
    {
        return AccessKey;
    }
}
