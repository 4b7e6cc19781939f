/*
 * Adds one id string to BaseResponse, returned by getId and null if never set.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;

public class MarkViewedResponse extends BaseResponse {

    public String getId() {
        return id;
    }

    private String id;
}
