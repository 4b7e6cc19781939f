package com.renrivo.android.chatapp.events;

/**
 * Event for publishing actualized message
 */
public class OnUpdateMessageEvent {
}
