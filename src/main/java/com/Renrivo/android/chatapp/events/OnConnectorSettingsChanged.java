package com.renrivo.android.chatapp.events;

/**
 * Event for publishing settings changed events
 */
public class OnConnectorSettingsChanged {
}
