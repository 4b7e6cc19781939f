/*
 * Request that extends BaseRequest with an id and a heartbeat value. The URL and access string go
 * to the base constructor.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

public class ChatConversationPingRequest extends BaseRequest {

    private String id;
    private int HeartBeat;

    /**
     * The heartBeatSeconds argument is stored unchanged in HeartBeat, and no check is made on its
     * range.
     */
    public ChatConversationPingRequest(String apiUrl, String accessString, String id, int heartBeatSeconds) {
        super(apiUrl, accessString);
        this.id = id;
        HeartBeat = heartBeatSeconds;
    }
}
