package com.renrivo.android.davidlibs.base.network.models;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;

/**
 * Class representing an error of the WebBox API
 *
 */
public class Error
{
    private String Description;
    private int    Code;

    /**
     * Constructor
     */
    public Error()
    {

    }

    /**
     * Constructor
     */
    public Error(final int code)
    {
        Code = code;
    }

    /**
     * Returns the error code as {@link BaseResponseCode}
     *
     * @return (BaseResponseCode) error
     */
    public BaseResponseCode getCode()
    {
        BaseResponseCode code = BaseResponseCode.INVALID_JSON;

        for (int i = 0; i < BaseResponseCode.values().length; i++) {
            if (Code == BaseResponseCode.values()[i].getValue()) {
                code = BaseResponseCode.values()[i];
                break;
            }
        }

        return code;
    }

    public String getDescription()
    {
        return Description;
    }
}
