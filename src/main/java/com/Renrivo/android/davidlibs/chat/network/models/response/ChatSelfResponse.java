/*
 * Adds a single User to BaseResponse; inside getUser the name User resolves to the private field,
 * not to the type.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.User;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;

public class ChatSelfResponse extends BaseResponse {

    public User getUser() {
        return User;
    }


    private User User;
}
