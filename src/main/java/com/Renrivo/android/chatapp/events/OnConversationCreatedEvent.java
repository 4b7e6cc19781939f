/*
 * Carries either one conversation or a list of conversation ids, set by whichever of the two
 * constructors was used. The other field stays null, so subscribers have to check which getter
 * returns a value.
 */
package com.renrivo.android.chatapp.events;

import com.renrivo.android.chat.db.model.Conversation;

import java.util.ArrayList;

/**
 * Event for publishing created conversations
 */
public class OnConversationCreatedEvent {
    private Conversation conversation;
    private ArrayList<String> conversationIds;

    public OnConversationCreatedEvent(Conversation conversation){
        this.conversation = conversation;
    }
    public OnConversationCreatedEvent(ArrayList<String> conversationIds){
        this.conversationIds = conversationIds;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public ArrayList<String> getConversationIds() {
        return conversationIds;
    }
}
