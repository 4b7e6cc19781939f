package com.renrivo.android.chatapp.events;

/**
 * Event for publishing account remove
 */
public class OnAccountRemovedEvent {
}
