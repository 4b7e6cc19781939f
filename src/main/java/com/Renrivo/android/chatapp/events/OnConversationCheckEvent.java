/*
 * Carries either one conversation or a list of conversation ids, depending on which constructor
 * ran. The field that constructor does not set stays null, and the no-argument constructor leaves
 * both null, so readers must null-check both getters.
 */
package com.renrivo.android.chatapp.events;

import com.renrivo.android.chat.db.model.Conversation;

import java.util.ArrayList;

/**
 * Event for Syncing Conversation with Server
 */
public class OnConversationCheckEvent {
    private Conversation conversation;
    private ArrayList<String> conversationIds;

    public OnConversationCheckEvent(){}

    public OnConversationCheckEvent(Conversation conversation){
        this.conversation = conversation;
    }
    public OnConversationCheckEvent(ArrayList<String> conversationIds){
        this.conversationIds = conversationIds;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public ArrayList<String> getConversationIds() {
        return conversationIds;
    }
}
