package com.renrivo.android.chatapp.events;

/**
 * Event for publishing message sent
 */
public class OnMessageSendedEvent {
}
