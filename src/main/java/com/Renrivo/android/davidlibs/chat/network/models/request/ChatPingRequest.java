/*
 * Request that extends BaseRequest with a heartbeat value and a time stamp string. Neither value
 * is checked.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

public class ChatPingRequest extends BaseRequest {
    private int HeartBeat;
    private String TimeStamp;

    public ChatPingRequest(String apiUrl, String accessString, int heartBeatSeconds, String timeStamp) {
        super(apiUrl, accessString);
        HeartBeat = heartBeatSeconds;
        TimeStamp = timeStamp;
    }
}
