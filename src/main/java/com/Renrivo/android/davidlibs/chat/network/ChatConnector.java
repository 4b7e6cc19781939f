/*
 * Sends the group-creation call to the chat server through the shared BaseConnector request
 * plumbing. It is gated by the same API version check that the other chat connectors use.
 */
package com.renrivo.android.davidlibs.chat.network;

import android.content.Context;

import com.renrivo.android.davidlibs.base.network.APIVersions;
import com.renrivo.android.davidlibs.base.network.BaseConnector;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;
import com.renrivo.android.davidlibs.chat.network.models.request.CreateGroupRequest;
import com.renrivo.android.davidlibs.chat.network.models.response.CreateGroupResponse;

import java.util.ArrayList;

public class ChatConnector extends BaseConnector {
    public ChatConnector(Context context, IAPIVersionFailed callback) {
        super(context, callback);
    }

    public CreateGroupResponse createGroup(final String userId, final String ownerId, final ArrayList<String> users) {
        // When the version check fails, nothing is sent and the caller gets null, so callers must
        // null-check the result.
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            final CreateGroupRequest req = new CreateGroupRequest(ChatMethods.CHAT_CREATE_GROUP, userId, ownerId, users);
            return sendRequest(req, CreateGroupResponse.class);
        }
        return null;
    }

}
