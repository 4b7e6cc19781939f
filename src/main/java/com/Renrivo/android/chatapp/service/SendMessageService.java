/*
 * Sends queued chat messages from the local database. The worker loop calls doWork, and doWork
 * runs sendMessageQueue. sendMessageQueue sends each unsent message through sendMessage, which
 * stores the server's copy, moves local rows to the server's conversation ID and posts events.
 * When a pass finds nothing left to send, the service stops itself; any failure ends the pass and
 * it is tried again a second later.
 */
package com.renrivo.android.chatapp.service;

import android.content.Intent;

import com.renrivo.android.chat.db.manager.DBAttachmentManager;
import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.manager.DBMessageManager;
import com.renrivo.android.chat.db.manager.DBParticipantsManager;
import com.renrivo.android.chat.db.model.Attachment;
import com.renrivo.android.chat.db.model.Conversation;
import com.renrivo.android.chat.db.model.Message;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.events.OnConversationCreatedEvent;
import com.renrivo.android.chatapp.events.OnMessageSendedEvent;
import com.renrivo.android.chatapp.events.OnUpdateMessageEvent;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;
import com.renrivo.android.davidlibs.chat.network.ConversationConnector;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatSendResponse;

import java.io.File;
import java.util.ArrayList;

/**
 * Sends every unsent message in the database, then stops itself. After a failed send (no answer, or
 * any error but invalid params) it tries again every second.
 */
public class SendMessageService extends BaseService<ConversationConnector> {

    @Override
    protected ConversationConnector getConnectorInstance() {
        return new ConversationConnector(ChatApp.getContext(), null);
    }

    @Override
    protected void doWork() {

        // stopSelf leads to onDestroy, which clears the running flag, so the worker loop ends
        // after this call.
        if (sendMessageQueue()) {
            stopSelf();
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void loadIntentData(Intent intent) {
    }

    private boolean sendMessageQueue() {

        // Without an API token nothing is sent and false makes doWork retry after a second.
        if (ChatApp.getApiToken() != null) {
            // The unsent list is read again after each full pass, and the loop only breaks once
            // the query returns no messages.
            while (true) {

                ArrayList<Message> dbMessages = DBMessageManager.getINSTANCE().getAllUnsended();

                if (dbMessages != null && dbMessages.size() > 0) {
                    for (int i = 0, messageCount = dbMessages.size(); i < messageCount; i++) {

                        Message message = dbMessages.get(i);
                        boolean isConversation = false;
                        ArrayList<String> ids = null;

                        // A message whose client ID matches its conversation ID, ignoring case,
                        // belongs to a conversation not yet known to the server. For such a
                        // message the participants are loaded and the client ID is sent in place
                        // of a conversation ID. For example, client ID "ab12" and conversation
                        // "AB12" match.
                        if (message.getClientID() != null && message.getClientID().equalsIgnoreCase(message.getConversation())) {
                            isConversation = true;
                            ids = DBParticipantsManager.getINSTANCE().getAll(message.getConversation());
                        }

                        ChatSendResponse chatSendResponse = null;
                        ArrayList<Attachment> dbAttachments = null;

                        // The attachment field is a count, so any value above zero loads the
                        // stored attachments for this message.
                        if (message.getAttachments() > 0) {
                            dbAttachments = DBAttachmentManager.getINSTANCE().getAll(message.getConversation(), message.getClientID());
                            chatSendResponse = sendMessage(isConversation ? message.getClientID() : message.getConversation(), ids, message.getText(), message.getClientID(), dbAttachments);
                        } else {
                            chatSendResponse = sendMessage(isConversation ? message.getClientID() : message.getConversation(), ids, message.getText(), message.getClientID());
                        }

                        // No answer at all ends the pass, leaving this and later messages unsent
                        // for the retry.
                        if (chatSendResponse == null) {
                            return false;
                        } else if (chatSendResponse.getError() != null) {

                            BaseResponseCode code = chatSendResponse.getError().getCode();

                            // Connection and certificate failures end the pass without a UI
                            // refresh.
                            if (code == BaseResponseCode.NO_INTERNET_AVAILABLE ||
                                    code == BaseResponseCode.CERTIFICATE_UNTRUSTED) {
                                return false;
                            } else if (code == BaseResponseCode.PARAMS_INVALID) {
                                DBMessageManager.getINSTANCE().deleteItem(message);
                                if (dbAttachments != null && dbAttachments.size() > 0) {
                                    for (Attachment attachment : dbAttachments) {
                                        if (attachment.isLocalStored()) {
                                            try {
                                                new File(attachment.getLocalPath()).delete();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } else {
                                            DBAttachmentManager.getINSTANCE().deleteItem(attachment);
                                        }
                                    }
                                }
                            } else {
                                // Any other error refreshes the message view and also ends the
                                // pass; the message is tried again a second later.
                                EventBus.getINSTANCE().post(new OnUpdateMessageEvent());
                                return false;
                            }
                        } else {
                            // A successful send refreshes the message view and goes on to the next
                            // message.
                            EventBus.getINSTANCE().post(new OnUpdateMessageEvent());
                        }
                    }
                } else {
                    break;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Sends without attachments by passing null, which takes the plain send path below.
     */
    private ChatSendResponse sendMessage(String conversationID, ArrayList<String> userIDs, String text, String clientID) {
        return sendMessage(conversationID, userIDs, text, clientID, null);
    }

    private ChatSendResponse sendMessage(String conversationID, ArrayList<String> userIDs, String text, String clientID, ArrayList<Attachment> attachments) {

        String apiToken = ChatApp.getApiToken();
        String messageConversationID = null;

        // This compares references, not text. messageConversationID stays null only when both
        // parameters are the same String object, as when the caller passed the client ID for a new
        // conversation.
        if (conversationID != clientID) {
            messageConversationID = conversationID;
        }
        ChatSendResponse response;
        if (attachments != null && !attachments.isEmpty()) {
            // The two lists are filled in step, so the path at index i belongs to the attachment
            // at index i.
            ArrayList<String> localPath = new ArrayList<>();
            ArrayList<com.renrivo.android.davidlibs.chat.network.models.Attachment> toSendAttachment = new ArrayList<>();
            for (Attachment attachment : attachments) {
                // Only attachments with a local file are uploaded; the rest are skipped.
                if (!attachment.isLocalStored()) {
                    continue;
                }
                localPath.add(attachment.getLocalPath());
                toSendAttachment.add(attachment.getNetworkAttachment());
            }

            response = getConnector().sendMessage(apiToken, messageConversationID, userIDs, text, clientID, toSendAttachment, localPath);
        } else {
            response = getConnector().sendMessage(apiToken, messageConversationID, userIDs, text, clientID);
        }

        // An error or null response goes back unchanged, so sendMessageQueue decides whether to
        // retry, delete or continue.
        if (!checkResponse(response)) {
            return response;
        }

        if (response.getMessage() == null) {
            return response;
        }

        // The server's message is stored with the text as it was sent.
        Message message= new Message(response.getMessage());
        message.setText(text);

        DBMessageManager.getINSTANCE().add(message);
        // Local messages filed under the client ID are moved to the conversation ID the server
        // assigned.
        DBMessageManager.getINSTANCE().updateConversationID(clientID, message.getConversation());

        // For a new conversation, the local conversation row takes the server's ID. An event then
        // announces the conversation with its participants and client ID.
        if (conversationID != null && conversationID.equalsIgnoreCase(clientID)) {
            DBConversationManager.getINSTANCE().updateConversationID(conversationID, message.getConversation());
            Conversation conversation = new Conversation();
            conversation.setId(message.getConversation());
            conversation.setParticipants(userIDs);
            conversation.setClientID(clientID);

            EventBus.getINSTANCE().post(new OnConversationCreatedEvent(conversation));
        }
        // Posted after every stored send, whether or not a conversation was created.
        EventBus.getINSTANCE().post(new OnMessageSendedEvent());

        return response;
    }
}
