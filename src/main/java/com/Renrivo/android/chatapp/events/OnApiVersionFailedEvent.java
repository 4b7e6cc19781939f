package com.renrivo.android.chatapp.events;

/**
 * Event for publishing API Version Errors
 */
public class OnApiVersionFailedEvent {
}
