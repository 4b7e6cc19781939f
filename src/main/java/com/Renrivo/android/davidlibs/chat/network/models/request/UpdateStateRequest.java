/*
 * Request that extends BaseRequest with a User object. The object is stored by reference, so
 * changes to it show up in this request.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.User;
import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

public class UpdateStateRequest extends BaseRequest {

    private User User;

    public UpdateStateRequest(String apiUrl, String accessString, User User) {
        super(apiUrl, accessString);
        this.User = User;
    }
}
