/*
 * Adds one id string to BaseResponse; getId returns null when the field was never set.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;

public class ChatConversationTypingResponse extends BaseResponse {

    public String getId() {
        return id;
    }

    private String id;
}
