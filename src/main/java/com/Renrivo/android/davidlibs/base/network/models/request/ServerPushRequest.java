package com.renrivo.android.davidlibs.base.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.Push;

/**
 * Request class for WebBox API push
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class ServerPushRequest extends BaseRequest
{
    private Push Push;

    /**
     * Constructor
     *
     * @param method        (String)
     * @param accessToken   (String)
     * @param isPushAllowed (boolean)
     * @param deviceName    (String)
     * @param firebaseToken (String)
     */
    public ServerPushRequest(final String method, final String accessToken, final boolean isPushAllowed, final String deviceName,
            final String firebaseToken)
    {
        super(method, accessToken);
        Push = new Push(isPushAllowed, deviceName, firebaseToken);
    }
}
