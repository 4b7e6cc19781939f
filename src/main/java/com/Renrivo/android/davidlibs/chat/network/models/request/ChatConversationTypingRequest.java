/*
 * Request that extends BaseRequest with an id and an integer hint. The URL and access string go to
 * the base constructor.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

public class ChatConversationTypingRequest extends BaseRequest {
    private String id;
    private int hint;

    public ChatConversationTypingRequest(String apiUrl, String accessString, String id, int hint) {
        super(apiUrl, accessString);
        this.id = id;
        this.hint = hint;
    }
}
