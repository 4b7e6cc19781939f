/*
 * Wraps a single int count fixed at construction and read back through the getter.
 */
package com.renrivo.android.chatapp.events;

/**
 * Event for publishing incomming messages
 */
public class OnMessagesEvent {
    private int count;

    public OnMessagesEvent(int count){
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
