/*
 * Polls the server for chat changes for as long as the service runs. Each ping sends the timestamp
 * returned by the previous one. It turns the users and messages in the answer into events carrying
 * their IDs. When no timestamp comes back, it waits a second before pinging again.
 */
package com.renrivo.android.chatapp.service;

import android.content.Intent;

import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.events.GetUsersEvent;
import com.renrivo.android.chatapp.events.OnConversationCreatedEvent;
import com.renrivo.android.chatapp.events.OnUpdateMessageEvent;
import com.renrivo.android.davidlibs.base.network.models.User;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;
import com.renrivo.android.davidlibs.chat.network.ConversationsConnector;
import com.renrivo.android.davidlibs.chat.network.models.Message;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatPingResponse;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;

public class ChatPingService extends BaseService<ConversationsConnector> {

    /**
     * Timestamp from the last answer, sent with the next ping. It starts null and goes back to
     * null after a failed ping.
     */
    private String m_timestamp;


    public ChatPingService() {
    }

    @Override
    protected ConversationsConnector getConnectorInstance() {
        return new ConversationsConnector(ChatApp.getContext(), null);
    }

    @Override
    protected void doWork() {
        // A null result covers three cases: no API token, no answer, or an untrusted certificate.
        // The one-second sleep below then keeps these cases from polling in a tight loop.
        m_timestamp = chatPing(m_timestamp);

        if (m_timestamp == null) {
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


    private String chatPing(String timestamp) {

        String result = null;

        if (ChatApp.getApiToken() != null) {
            ChatPingResponse response = getConnector().ping(ChatApp.getApiToken(), 10, timestamp);

            Log.d("Chat.Ping", "Response: " + (response != null));

            if (checkResponse(response)) {

                Log.d("Chat.Ping", "Response is not null User:" + (response.getUsers() != null) + " Messages: " + (response.getMessages() != null));

                if (response.getUsers() != null && response.getUsers().size() > 0) {
                    updateUsers(response.getUsers());
                }
                if (response.getMessages() != null && response.getMessages().size() > 0) {
                    updateConversations(response.getMessages());
                }

                // The server's timestamp becomes the starting point of the next ping.
                result = response.getTimeStamp();

            } else {

                if (response != null) {

                    // An untrusted certificate drops the timestamp. Other errors still take the
                    // timestamp the error response carries, which may itself be null.
                    if (response != null && response.getError() != null
                            && response.getError().getCode() == BaseResponseCode.CERTIFICATE_UNTRUSTED) {
                        result = null;
                    } else {
                        result = response.getTimeStamp();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gathers one conversation ID per message, duplicates included, then posts a conversation
     * event and a message refresh event.
     */
    private void updateConversations(ArrayList<Message> messages) {
        ArrayList<String> conversationIDs = new ArrayList<String>();

        for (int i = 0; i < messages.size(); i++) {
            conversationIDs.add(messages.get(i).getConversation());
        }

        if (conversationIDs.size() > 0) {
            EventBus.getINSTANCE().post(new OnConversationCreatedEvent(conversationIDs));
            EventBus.getINSTANCE().post(new OnUpdateMessageEvent());
        }
    }

    /**
     * Posts the IDs of the changed users so their data can be fetched.
     */
    private void updateUsers(ArrayList<User> users) {

        ArrayList<String> userIDs = new ArrayList<>();

        for (int i = 0; i < users.size(); i++) {
            userIDs.add(users.get(i).getId());
        }
        EventBus.getINSTANCE().post(new GetUsersEvent(userIDs));
    }
}
