/*
 * Carries the error part that the response classes share. setError records a local failure code in
 * the same shape as a server error.
 */
package com.renrivo.android.davidlibs.base.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.Error;

/**
 * Base class for the WebBox API responses
 *
 */
public class BaseResponse
{
    private Error Error;

    public Error getError()
    {
        return Error;
    }

    public void setError(final BaseResponseCode errorCode)
    {
        Error = new Error(errorCode.getValue());
    }
}
