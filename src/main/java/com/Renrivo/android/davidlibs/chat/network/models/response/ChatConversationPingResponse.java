/*
 * Adds one Typing object to BaseResponse; inside getTyping the name Typing resolves to the private
 * field, not to the type.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;
import com.renrivo.android.davidlibs.chat.network.models.Typing;

public class ChatConversationPingResponse extends BaseResponse {

    public Typing getTyping() {
        return Typing;
    }


    private Typing Typing;
}
