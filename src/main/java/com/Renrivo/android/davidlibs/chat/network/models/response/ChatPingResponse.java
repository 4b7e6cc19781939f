/*
 * Adds a message list, a TimeStamp string and a list of User objects to BaseResponse, each
 * returned by its getter as held. Unset fields read as null, so callers must check before
 * iterating a list.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.User;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;
import com.renrivo.android.davidlibs.chat.network.models.Message;

import java.util.ArrayList;

public class ChatPingResponse extends BaseResponse {

    public ArrayList<Message> getMessages() {
        return Messages;
    }

    public String getTimeStamp() {
        return TimeStamp;
    }

    public ArrayList<User> getUsers() {
        return Users;
    }


    private ArrayList<Message> Messages;
    private String TimeStamp;
    private ArrayList<User> Users;
}
