package com.renrivo.android.davidlibs.base.network.models.request;

/**
 * Base class for WebBox API requests
 *
 */
public class BaseRequest
{
    @SuppressWarnings("FieldCanBeLocal")
    private String Method;

    @SuppressWarnings("FieldCanBeLocal")
    private String AccessToken;

    /**
     * Constructor for requests that don't have an access token
     *
     * @param method
     */
    public BaseRequest(final String method)
    {
        this.Method = method;
    }

    /**
     * Constructor for requests that do have an access token
     *
     * @param method      (String)
     * @param accessToken (String)
     */
    public BaseRequest(final String method, final String accessToken)
    {
        this.Method = method;
        this.AccessToken = accessToken;
    }
}
