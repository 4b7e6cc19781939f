package com.renrivo.android.davidlibs.base.network.models.response;

/**
 * Error codes for WebBox requests
 *
 */
public enum BaseResponseCode
{
    INVALID_JSON(1),                                    // Server response could not be parsed
    METHOD_NOT_IMPLEMENTED(2),
    SERVER_LOGIN_CREDENTIALS_INCORRECT(4),
    ACCESSTOKEN_INVALID(5),                             // accessToken was invalid
    PARAMS_INVALID(6),                                  // input parameters are missing or wrong
    WEBBOX_NOT_CONNECTED(7),                            // not connected to a WebBox
    SERVER_LOGIN_REMOTE_ACCESS_DEACTIVATED(9),          // remote access is deactivated
    SERVER_LOGIN_CHALLENGE_NOT_SAME_CONNECTION(11),
    NO_INTERNET_AVAILABLE(-1),
    CERTIFICATE_UNTRUSTED(-2);

    protected int value;

    BaseResponseCode(final int value)
    {this.value = value;}

    /**
     * Returns the error code as an integer
     *
     * @return (int) error code
     */
    public int getValue()
    {return value;}
}
