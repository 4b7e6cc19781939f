/*
 * Adds a sync batch to BaseResponse: a message list, a Count, DeleteOlder and MoreAvailable flags,
 * and TimeStamp and NextTimeStamp strings, each returned unchanged by a getter. Unset fields keep
 * Java defaults, so a missing Count reads 0, missing flags read false, and missing lists or
 * strings read null.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;
import com.renrivo.android.davidlibs.chat.network.models.Message;

import java.util.ArrayList;

public class ChatSyncResponse extends BaseResponse {

    public int getCount() {
        return Count;
    }

    public boolean isDeleteOlder() {
        return DeleteOlder;
    }

    public ArrayList<Message> getMessages() {
        return Messages;
    }

    public boolean isMoreAvailable() {
        return MoreAvailable;
    }

    public String getTimeStamp() {
        return TimeStamp;
    }

    public String getNextTimeStamp() {
        return NextTimeStamp;
    }


    private int Count;
    private boolean DeleteOlder;
    private ArrayList<Message> Messages;
    private boolean MoreAvailable;
    private String TimeStamp;
    private String NextTimeStamp;
}
