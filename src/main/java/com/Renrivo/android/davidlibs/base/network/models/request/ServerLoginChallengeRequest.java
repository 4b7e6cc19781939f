package com.renrivo.android.davidlibs.base.network.models.request;

import java.util.ArrayList;

/**
 * Request class for WebBox API challenge request
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class ServerLoginChallengeRequest extends BaseRequest
{
    private boolean           Challenge = true;
    private ArrayList<String> Scopes;

    /**
     * Constructor
     *
     * @param method (String)
     * @param scopes (ArrayList< String >)
     */
    public ServerLoginChallengeRequest(final String method, final ArrayList<String> scopes)
    {
        super(method);
        this.Scopes = scopes;
    }
}
