/*
 * Callback that receives one Typing object for each typing notice.
 */
package com.renrivo.android.chatapp.interfaces;

import com.renrivo.android.davidlibs.chat.network.models.Typing;

public interface ITypingCallback {
    void onTyping(Typing ChatTyping);
}
