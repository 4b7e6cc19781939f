/*
 * This class has no fields or methods, so its type alone carries the event.
 */
package com.renrivo.android.chatapp.events;

public class OnAuthenticatedEvent {
}
