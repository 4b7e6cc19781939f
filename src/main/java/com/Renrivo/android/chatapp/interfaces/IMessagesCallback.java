/*
 * Callback reporting a message count, whether more messages exist, and updates.
 */
package com.renrivo.android.chatapp.interfaces;

public interface IMessagesCallback {
    void onMessages(int messageSize);
    void onMoreAvailable(boolean moreMessages);
    void onUpdateMessage();
}
