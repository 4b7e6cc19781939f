/*
 * Adds one Message to BaseResponse; the getError override only delegates to super, so its error
 * result is the same as BaseResponse's.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;
import com.renrivo.android.davidlibs.chat.network.models.Message;

public class ChatSendResponse extends BaseResponse {

    public Message getMessage() {
        return Message;
    }

    @Override
    public com.renrivo.android.davidlibs.base.network.models.Error getError() {
        return super.getError();
    }

    private Message Message;
}
