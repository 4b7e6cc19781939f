/*
 * Fetches the list of conversations and pings the server for messages. Each call is gated by the
 * API version check and returns null when the check fails. Both methods log their request
 * parameters and send one request named by a ChatMethods constant through the inherited
 * sendRequest. They then log a compact summary of the first item in the reply and return the
 * response unchanged.
 */
package com.renrivo.android.davidlibs.chat.network;

import android.content.Context;
import android.util.Log;

import com.renrivo.android.davidlibs.base.network.APIVersions;
import com.renrivo.android.davidlibs.base.network.BaseConnector;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;
import com.renrivo.android.davidlibs.chat.network.models.Conversation;
import com.renrivo.android.davidlibs.chat.network.models.Message;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatConversationsRequest;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatPingRequest;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatConversationsResponse;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatPingResponse;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;

public class ConversationsConnector extends BaseConnector {
    private static final String TAG = "ConversationsConnector";

    public ConversationsConnector(Context context, IAPIVersionFailed callback) {
        super(context, callback);
    }

    public ChatConversationsResponse getConversations(String userId, ArrayList<String> ids, boolean lastMessage) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            LogData requestData = new LogData();

            requestData.add("conversationIds", ids);
            requestData.add("includeMessage", lastMessage);
            Log.i(TAG, "CHAT_CONVERSATIONS - request" + requestData);

            final ChatConversationsRequest req = new ChatConversationsRequest(ChatMethods.CHAT_CONVERSATIONS, userId, ids, lastMessage);
            ChatConversationsResponse resp = sendRequest(req, ChatConversationsResponse.class);
            LogData responseData;
            // A null response is returned without writing any response log line.
            if (resp != null) {
                responseData = new LogData();
                // An error takes precedence: when getError is non-null, only the error is logged,
                // even if conversations came back as well.
                if (resp.getError() != null) {
                    responseData.add("Error", resp.getError());
                    Log.i(TAG, "CHAT_CONVERSATIONS - response " + responseData);
                } else {
                    // With no conversations, the log line is still written but with an empty
                    // summary. Otherwise only the first conversation is described, with its
                    // message text cut to ten characters.
                    if (resp.getConversations() != null && resp.getConversations().size() >= 1) {
                        responseData.add("response", resp.getConversations().size());
                        responseData.add("ConversationId: ", resp.getConversations().get(0).getId());
                        responseData.add("Name:", resp.getConversations().get(0).getName());
                        responseData.add("Owner:", resp.getConversations().get(0).getOwner());
                        responseData.add("Participants:", resp.getConversations().get(0).getParticipants());
                        responseData.add("Unread:", resp.getConversations().get(0).getUnread());
                        try {
                            // A conversation without a message, or a message without text, throws
                            // here. The catch records a placeholder so the response is still
                            // returned.
                            responseData.add("Message:", resp.getConversations().get(0).getMessage().getText().substring(0, Math.min(resp.getConversations().get(0).getMessage().getText().length(), 10)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            responseData.add("Message", "Could not be shortened");
                        }
                    }
                    Log.i(TAG, "CHAT_CONVERSATIONS - response " + responseData);
                }
            }
            return resp;
        }
        return null;
    }

    public ChatPingResponse ping(String userId, int timeout, String timeStamp) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            LogData requestData = new LogData();
            requestData.add("timeStamp", timeStamp);
            Log.i(TAG, "CHAT_PING - request " + requestData);

            // timeout is both the value sent to the server and, plus one, the client wait in
            // minutes: timeout 5 gives 6*60*1000 = 360000. The int arithmetic wraps for values
            // above 35790.
            final ChatPingRequest req = new ChatPingRequest(ChatMethods.CHAT_PING, userId, timeout, timeStamp);
            // timeout: one minute longer than the requested server wait time
            ChatPingResponse resp = sendRequest(req, ChatPingResponse.class, (timeout + 1) * 60 * 1000);

            LogData responseData = new LogData();
            // Unlike getConversations, a null response is still logged here, as a null entry.
            if (resp == null) {
                responseData.add("response", null);
            } else {
                // The error is logged in both branches. When messages are present, only the first
                // one is described.
                if (resp.getMessages() == null || resp.getMessages().size() < 1) {
                    responseData.add("Error", resp.getError());
                } else {
                    responseData.add("Messages", resp.getMessages().size());
                    responseData.add("ClientId", resp.getMessages().get(0).getClientID());
                    responseData.add("Id", resp.getMessages().get(0).getId());
                    responseData.add("Conversation", resp.getMessages().get(0).getConversation());
                    responseData.add("Sender", resp.getMessages().get(0).getSender());
                    try {
                        responseData.add("Message:", resp.getMessages().get(0).getText().substring(0, Math.min(resp.getMessages().get(0).getText().length(), 10)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        responseData.add("Message", "Could not be shortened");
                    }
                    responseData.add("Error", resp.getError());
                }
            }
            Log.i(TAG, "CHAT_PING - response " + responseData);
            return resp;
        }
        return null;
    }
}
