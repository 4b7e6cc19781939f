/*
 * Wraps one Typing object, set by the constructor and returned unchanged by the getter for
 * subscribers.
 */
package com.renrivo.android.chatapp.events;

import com.renrivo.android.davidlibs.chat.network.models.Typing;

/**
 * Event for publishing Typing Event
 */
public class OnTypingEvent {
    private Typing typing;

    public OnTypingEvent(Typing typing){
        this.typing = typing;
    }

    public Typing getTyping() {
        return typing;
    }
}
