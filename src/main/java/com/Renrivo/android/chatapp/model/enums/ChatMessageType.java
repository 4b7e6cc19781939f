/*
 * Tells whose message a chat entry is: the user's own, a partner's, or the system's.
 */
package com.renrivo.android.chatapp.model.enums;

public enum  ChatMessageType {
    OWN,
    PARTNER,
    SYSTEM_MESSAGE
}
