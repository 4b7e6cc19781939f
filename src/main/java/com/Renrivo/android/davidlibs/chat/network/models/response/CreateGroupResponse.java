/*
 * Adds one Id string to BaseResponse, returned by getId and null if never set.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;

public class CreateGroupResponse extends BaseResponse {

    public String getId() {
        return Id;
    }


    private String Id;
}
