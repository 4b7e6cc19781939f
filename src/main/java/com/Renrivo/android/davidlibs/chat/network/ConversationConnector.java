/*
 * Wraps the calls that act on one conversation: loading and syncing messages, sending with or
 * without files, marking messages viewed, typing notices, a ping whose client timeout grows with
 * its limit, and attachment lookups. Each public call first passes the API version check. It then
 * builds one request object named by a ChatMethods constant and hands it to one of the inherited
 * sendRequest overloads. When the check fails, the call returns null without sending. Some calls
 * also log a short summary of the request and the response through LogData.
 */
package com.renrivo.android.davidlibs.chat.network;

import android.content.Context;
import android.util.Log;

import com.renrivo.android.davidlibs.base.network.APIVersions;
import com.renrivo.android.davidlibs.base.network.BaseConnector;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;
import com.renrivo.android.davidlibs.chat.network.models.Attachment;
import com.renrivo.android.davidlibs.chat.network.models.Message;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatConversationAttachmentsRequest;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatConversationPingRequest;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatConversationTypingRequest;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatGetAttachmentRequest;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatMessagesRequest;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatSendRequest;
import com.renrivo.android.davidlibs.chat.network.models.request.ChatSyncRequest;
import com.renrivo.android.davidlibs.chat.network.models.request.MarkViewedRequest;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatConversationAttachmentsResponse;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatConversationPingResponse;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatConversationTypingResponse;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatMessagesResponse;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatSendResponse;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatSyncResponse;
import com.renrivo.android.davidlibs.chat.network.models.response.MarkViewedResponse;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;

import okhttp3.Response;

public class ConversationConnector extends BaseConnector {
    private static final String TAG = "ConversationConnector";

    public ConversationConnector(Context context, IAPIVersionFailed callback) {
        super(context, callback);
    }

    @Override
    public void setServerURL(String url) {
        super.setServerURL(url);
    }

    @Override
    public void setCurrentAPIVersion(APIVersions version) {
        super.setCurrentAPIVersion(version);
    }

    /**
     * Maps an int to an APIVersions constant by ordinal, so the int must follow the enum's
     * declaration order. For example, 0 selects the first declared version, and a negative or
     * too-large value throws ArrayIndexOutOfBoundsException.
     */
    public void setCurrentAPIVersion(int version) {
        super.setCurrentAPIVersion(APIVersions.values()[version]);
    }

    /**
     * The arguments go into the request unchanged. The result is whatever sendRequest parses into
     * ChatMessagesResponse.
     */
    public ChatMessagesResponse getMessages(String userId, boolean getNewer, String id, ArrayList<String> messages, String conversation) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            final ChatMessagesRequest req = new ChatMessagesRequest(ChatMethods.CHAT_MESSAGES, userId, getNewer, id, messages, conversation);
            return sendRequest(req, ChatMessagesResponse.class);
        }
        return null;
    }

    public ChatSyncResponse chatSync(String clientId, int count, String id, boolean getNewer,
                                     String timeStamp, boolean includeAttachments,
                                     boolean includeThumbnails) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            // The request log records the paging, timestamp and attachment flags, but not clientId
            // or count.
            LogData requestData = new LogData();
            requestData.add("id", id);
            requestData.add("getNewer", getNewer);
            requestData.add("timeStamp", timeStamp);
            requestData.add("includeAttachments", includeAttachments);
            requestData.add("includeThumbnails", includeThumbnails);
            Log.i(TAG, "CHAT_SYNC - request " + requestData);

            final ChatSyncRequest req = new ChatSyncRequest(ChatMethods.CHAT_SYNC, clientId, count, id, getNewer, timeStamp, includeAttachments, includeThumbnails);
            ChatSyncResponse resp = sendRequest(req, ChatSyncResponse.class);

            // The response summary takes one of three shapes: a null entry for no response; count
            // and error when there are no messages; or details of the first message only, plus
            // count and error.
            LogData responseData = new LogData();
            if (resp == null) {
                responseData.add("response", null);
            } else if (resp.getMessages() == null || resp.getMessages().size() < 1) {
                responseData.add("count: ", resp.getCount());
                responseData.add("Error:", resp.getError());
            } else {
                responseData.add("MsgCount:", resp.getMessages().size());
                responseData.add("Conversation:", resp.getMessages().get(0).getConversation());
                responseData.add("ClientId:", resp.getMessages().get(0).getClientID());
                responseData.add("Id:", resp.getMessages().get(0).getId());
                responseData.add("Sender:", resp.getMessages().get(0).getSender());
                try {
                    // Previews at most the first ten characters, so a 12-character text "hello
                    // world!" logs as "hello worl". A null text throws here, and the catch logs a
                    // placeholder instead, so a logging failure never stops the response from
                    // being returned.
                    responseData.add("Message:", resp.getMessages().get(0).getText().substring(0, Math.min(resp.getMessages().get(0).getText().length(), 10)));
                } catch (Exception e) {
                    e.printStackTrace();
                    responseData.add("Message", "Could not be shortened");
                }

                responseData.add("count: ", resp.getCount());
                responseData.add("Error:", resp.getError());
            }
            Log.i(TAG, "CHAT_SYNC - response " + responseData);
            return resp;
        }
        return null;
    }

    public ChatSendResponse sendMessage(String userId, String conversation, ArrayList<String> receivers, String text, String clientId, ArrayList<Attachment> attachments, ArrayList<String> files) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            // This overload passes the files list to the sendRequest overload that takes files,
            // alongside the attachment metadata carried in the request.
            Log.i(TAG, "CHAT_SEND ConvId" + conversation + " Attachments: true");
            final ChatSendRequest req = new ChatSendRequest(ChatMethods.CHAT_SEND, userId, conversation, receivers, text, clientId, attachments);
            return sendRequest(req, ChatSendResponse.class, files);
        }
        return null;
    }

    public ChatSendResponse sendMessage(String userId, String conversation, ArrayList<String> receivers, String text, String clientId) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            Log.i(TAG, "CHAT_SEND ConvId" + conversation + " Attachments: false");
            // Attachments are null in the request, and sendRequest is called without files.
            final ChatSendRequest req = new ChatSendRequest(ChatMethods.CHAT_SEND, userId, conversation, receivers, text, clientId, null);
            return sendRequest(req, ChatSendResponse.class);
        }
        return null;
    }

    public MarkViewedResponse markViewed(String userId, String id) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            LogData requestData = new LogData();
            requestData.add("id", id);
            Log.i(TAG, "CHAT_MARKVIEWED - request " + requestData);

            final MarkViewedRequest req = new MarkViewedRequest(ChatMethods.CHAT_MARKVIEWED, userId, id);
            MarkViewedResponse resp = sendRequest(req, MarkViewedResponse.class);

            LogData responseData = new LogData();
            // The whole response object is added, so what appears in the log depends on how
            // LogData renders it.
            responseData.add("response", resp);

            Log.i(TAG, "CHAT_MARKVIEWED - response " + responseData);
            return resp;
        }
        return null;
    }

    /**
     * delay is carried in the request as is. Unlike the limit in conversationPing, it does not
     * change the client timeout.
     */
    public ChatConversationTypingResponse typing(String userId, String id, int delay) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            final ChatConversationTypingRequest req = new ChatConversationTypingRequest(ChatMethods.CHAT_CONVERSATION_TYPING, userId, id, delay);
            return sendRequest(req, ChatConversationTypingResponse.class);
        }
        return null;
    }

    public ChatConversationPingResponse conversationPing(String userId, String id, int limit) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            // The same limit goes into the request and into the client timeout. For limit 2, the
            // timeout is (2+1)*60*1000 = 180000. The arithmetic is int, so limits above 35790 wrap
            // around.
            final ChatConversationPingRequest req = new ChatConversationPingRequest(ChatMethods.CHAT_CONVERSATION_PING, userId, id, limit);
            // timeout: one minute longer than the requested limit
            return sendRequest(req, ChatConversationPingResponse.class, (limit + 1) * 60 * 1000);
        }
        return null;
    }

    /**
     * thumbnails is a flag carried in the request. The reply is a parsed model, unlike the raw
     * Response that getAttachment returns.
     */
    public ChatConversationAttachmentsResponse getAttachments(String userId, String id, boolean thumbnails) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            final ChatConversationAttachmentsRequest req = new ChatConversationAttachmentsRequest(ChatMethods.CHAT_CONVERSATION_ATTACHMENTS, userId, id, thumbnails);
            return sendRequest(req, ChatConversationAttachmentsResponse.class);
        }
        return null;
    }

    /**
     * Returns the raw okhttp3 Response rather than a parsed model, leaving its body for the caller
     * to read and close. Any exception from sending is printed and turned into null, the same
     * result as a failed version check.
     */
    public Response getAttachment(String userId, String attachmentID) {
        if (checkAPIVersion(APIVersions.APRIL_15)) {
            final ChatGetAttachmentRequest req = new ChatGetAttachmentRequest(ChatMethods.CHAT_GET_ATTACHMENT, userId, attachmentID);
            try {
                return sendRequest(req);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
