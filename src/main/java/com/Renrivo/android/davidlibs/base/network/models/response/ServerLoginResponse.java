package com.renrivo.android.davidlibs.base.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.Message;
import com.renrivo.android.davidlibs.base.network.models.Redirect;
import com.renrivo.android.davidlibs.base.network.models.Server;
import com.renrivo.android.davidlibs.base.network.models.User;

/**
 * Response class for WebBox API login requests
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class ServerLoginResponse extends BaseResponse
{
    private Redirect Redirect;
    private String   AccessToken;
    private User     User;
    private Server   Server;
    private Message  Message;

    /**
     * Constructor
     */
    public ServerLoginResponse()
    {
    }

    /**
     * Returns the AccessToken
     *
     * @return (String) AccessToken
     */
    public String getAccessToken()
    {
        return AccessToken;
    }

    /**
     * Returns the user information
     *
     * @return User
     */
    public User getUser()
    {
        return User;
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

    public Redirect getRedirect()
    {
        return Redirect;
    }

    public Message getMessage()
    {
        return Message;
    }
}
