/*
 * Request that extends BaseRequest with a fetch flag, an id, a list of message ids and a time
 * stamp string. Each constructor argument is stored unchanged.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

import java.util.ArrayList;

public class ChatMessagesRequest extends BaseRequest {
    private boolean Fetch;
    private String id;
    private ArrayList<String> Messages;
    private String TimeStamp;

    public ChatMessagesRequest(String apiUrl, String accessString, boolean Fetch, String id, ArrayList<String> Messages, String TimeStamp) {
        super(apiUrl, accessString);

        this.Fetch = Fetch;
        this.id = id;
        // Keeps the caller's list itself rather than a copy.
        this.Messages = Messages;
        this.TimeStamp = TimeStamp;
    }

}
