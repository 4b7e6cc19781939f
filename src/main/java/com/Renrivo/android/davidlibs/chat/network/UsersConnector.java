/*
 * Covers the user side of chat: fetching the caller's own record, fetching other users by id, and
 * pushing an updated User state. Each method passes the API version check and sends one request
 * named by a ChatMethods constant through the inherited sendRequest. It writes request and
 * response markers to the log and returns the parsed response, or null when the check fails.
 */
package com.renrivo.android.davidlibs.chat.network;

import android.content.Context;

import com.renrivo.android.davidlibs.base.network.APIVersions;
import com.renrivo.android.davidlibs.base.network.BaseConnector;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;
import com.renrivo.android.davidlibs.base.network.models.User;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatSelfRequest;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatUsersRequest;
import com.renrivo.android.davidlibs.chat.network.models.request.UpdateStateRequest;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatSelfResponse;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatUsersResponse;
import com.renrivo.android.davidlibs.chat.network.models.response.UpdateStateResponse;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;

public class UsersConnector extends BaseConnector {
    private static final String TAG = "UserConnector";

    public UsersConnector(Context context, IAPIVersionFailed callback) {
        super(context, callback);
    }

    public ChatSelfResponse getUser(String userId) {
        // Only fixed marker strings are logged for this call; no user data is written to the log
        // line.
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            Log.i(TAG, "CHAT_SELF - request");
            final ChatSelfRequest req = new ChatSelfRequest(ChatMethods.CHAT_SELF, userId);
            ChatSelfResponse resp = sendRequest(req, ChatSelfResponse.class);
            LogData responseData = new LogData();
            responseData.add("response", resp);
            Log.i(TAG, "CHAT_SELF - response");
            return resp;
        }
        return null;
    }

    public ChatUsersResponse getUsers(String userId, ArrayList<String> ids) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            LogData requestData = new LogData();
            requestData.add("users", ids);
            // Uses the platform android.util.Log by its full name, because the imported Log is the
            // project's own logger. The request data is appended to the message text.
            android.util.Log.i(TAG, "CHAT_USERS - request" + requestData);
            final ChatUsersRequest req = new ChatUsersRequest(ChatMethods.CHAT_USERS, userId, ids);
            ChatUsersResponse resp = sendRequest(req, ChatUsersResponse.class);
            LogData responseData = new LogData();
            responseData.add("response", resp);
            Log.i(TAG, "CHAT_USERS - response");
            return resp;
        }
        return null;
    }

    public UpdateStateResponse updateState(String userId, User user) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            LogData requestData = new LogData();
            requestData.add("user", user);
            // Here the LogData is passed to the project's logger as a separate argument rather
            // than joined into the message string.
            Log.i(TAG, "CHAT_UPDATESTATE - request", requestData);
            final UpdateStateRequest req = new UpdateStateRequest(ChatMethods.CHAT_UPDATESTATE, userId, user);
            UpdateStateResponse resp = sendRequest(req, UpdateStateResponse.class);
            LogData responseData = new LogData();
            responseData.add("response", resp);
            Log.i(TAG, "CHAT_UPDATESTATE - response");
            return resp;
        }
        return null;
    }

}
