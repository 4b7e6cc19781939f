/*
 * Request that extends BaseRequest with a list of conversation ids and a flag for whether a
 * message is included.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

import java.util.ArrayList;

public class ChatConversationsRequest extends BaseRequest {
    private ArrayList<String> Conversations;
    private boolean IncludeMessage;

    public ChatConversationsRequest(String apiUrl, String accessString, ArrayList<String> Conversations, boolean includeMessage) {
        super(apiUrl, accessString);

        // Keeps the caller's list itself, so a change the caller makes to that list later shows up
        // in this request.
        this.Conversations = Conversations;
        this.IncludeMessage = includeMessage;
    }
}
