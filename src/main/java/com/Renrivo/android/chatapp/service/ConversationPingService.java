/*
 * Polls the server about one conversation and reports who is typing in it. The conversation ID
 * comes from the start intent. Each loop pass runs one ping. A typing sender is looked up in the
 * local user table, and an OnTypingEvent carrying that name is posted only when the name is found.
 */
package com.renrivo.android.chatapp.service;

import android.content.Intent;
import android.text.TextUtils;

import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.events.OnTypingEvent;
import com.renrivo.android.davidlibs.chat.network.ConversationConnector;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatConversationPingResponse;

public class ConversationPingService extends BaseService<ConversationConnector> {

    public static final String INTENT_CONVERSATIONID = "INTENT_CONVERSATIONID";
    /**
     * Keeps the ID from the last intent that carried one; it stays null until such an intent
     * arrives.
     */
    private String m_conversationID;

    @Override
    protected ConversationConnector getConnectorInstance() {
        return new ConversationConnector(ChatApp.getContext(), null);
    }

    @Override
    protected void loadIntentData(Intent intent) {

        // Android may pass a null intent when it restarts a service, so the previous ID is kept
        // then.
        if (intent != null && intent.hasExtra(INTENT_CONVERSATIONID)) {
            m_conversationID = intent.getStringExtra(INTENT_CONVERSATIONID);
        }
    }

    @Override
    protected void doWork() {
        conversationPing();
    }

    private void conversationPing() {

        if (ChatApp.getApiToken() == null) {
            return;
        }

        // With a null m_conversationID the ping is still sent, carrying null.
        ChatConversationPingResponse response = getConnector().conversationPing(ChatApp.getApiToken(), m_conversationID, 10);

        if (!checkResponse(response)) {
            return;
        }

        if (response.getTyping() == null) {
            return;
        }

        if (response.getTyping() != null) {

            if (!TextUtils.isEmpty(response.getTyping().getSender())) {

                // The sender is sent as an ID, so it is mapped to a display name. A sender unknown
                // to the local table produces no event.
                String userName = DBUserManager.getINSTANCE().getUserName(response.getTyping().getSender());

                if(TextUtils.isEmpty(userName)) {
                    return;
                }

                response.getTyping().setName(userName);

                EventBus.getINSTANCE().post(new OnTypingEvent(response.getTyping()));
            }
        }

    }
}
