/*
 * Adds a message list plus TimeStamp and SyncKey strings to BaseResponse, each returned unchanged
 * by its getter. Any field left unset reads as null.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;
import com.renrivo.android.davidlibs.chat.network.models.Message;

import java.util.ArrayList;

public class ChatMessagesResponse extends BaseResponse {

    public ArrayList<Message> getMessages() {
        return Messages;
    }

    public String getTimeStamp() {
        return TimeStamp;
    }

    public String getSyncKey() {
        return SyncKey;
    }


    private ArrayList<Message> Messages;
    private String TimeStamp;
    private String SyncKey;
}
