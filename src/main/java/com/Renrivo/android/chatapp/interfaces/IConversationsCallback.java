/*
 * Argument-free callback signalled when the set of conversations changes.
 */
package com.renrivo.android.chatapp.interfaces;

public interface IConversationsCallback {
    void onConversationsChanged();
}
