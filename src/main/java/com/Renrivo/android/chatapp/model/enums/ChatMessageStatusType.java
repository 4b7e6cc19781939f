/*
 * Lists the delivery states a chat message can be in, from sending to received.
 */
package com.renrivo.android.chatapp.model.enums;

public enum ChatMessageStatusType {
    SENDING,
    SEND,
    INCOME_NEW,
    INCOME
}
