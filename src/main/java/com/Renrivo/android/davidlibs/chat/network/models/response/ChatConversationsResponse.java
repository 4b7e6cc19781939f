/*
 * Adds a list of Conversation objects to BaseResponse; getConversations returns the very list held
 * in the public field, not a copy.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;
import com.renrivo.android.davidlibs.chat.network.models.Conversation;

import java.util.ArrayList;

public class ChatConversationsResponse extends BaseResponse {

    public ArrayList<Conversation> getConversations() {
        return Conversations;
    }


    public ArrayList<Conversation> Conversations;
}
