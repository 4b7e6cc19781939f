package com.renrivo.android.chatapp.events;

/**
 * Event for publishing a waitcursor status
 */

public interface OnWaitCursorEvent {
    /**
     * Paired callbacks: onStart when waiting begins and onStop when it ends.
     */
    void onStart();

    void onStop();
}
