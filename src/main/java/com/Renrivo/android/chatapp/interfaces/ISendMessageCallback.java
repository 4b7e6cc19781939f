/*
 * Callback for when sending starts, when it completes, and for a newly created conversation.
 */
package com.renrivo.android.chatapp.interfaces;

import com.renrivo.android.chat.db.model.Conversation;

public interface ISendMessageCallback {
    void onMessageSending();
    void onMessageSended();
    void onConversationCreated(Conversation conversation);
}
