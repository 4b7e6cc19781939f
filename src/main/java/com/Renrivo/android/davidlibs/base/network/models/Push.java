package com.renrivo.android.davidlibs.base.network.models;

/**
 * Class representing a push config of the WebBox API
 *
 */
public class Push
{
    private boolean Allowed;
    private String  DeviceName;
    private String  DeviceToken;

    /**
     * Constructor
     *
     * @param isPushAllowed  whether pushes are allowed
     * @param deviceName     deviceName
     * @param firebaseToken  device token
     */
    public Push(final boolean isPushAllowed, final String deviceName, final String firebaseToken)
    {
        Allowed = isPushAllowed;
        DeviceName = deviceName;
        DeviceToken = firebaseToken;
    }
}
