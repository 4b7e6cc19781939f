/*
 * Handles a broadcast from a notification action. It clears the stored push messages for the
 * notification's ID, then reads any text the user typed into the notification's reply field.
 */
package com.renrivo.android.chatapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.renrivo.android.chatapp.manager.FCMMessageManager;

public class NotificationReceiver extends BroadcastReceiver {

    public static final String KEY_TEXT_REPLY = "ReplayMessageChat";
    public static final String DELETE_NOTOFICATIONID = "delete_notificationId";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get results from RemoteInput
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        // getInt yields 0 when the extra is absent, so only a positive ID clears the stored push
        // messages, for example an ID of 42 clears the entry keyed "42".
        int notificationId = intent.getExtras().getInt(DELETE_NOTOFICATIONID);
        if (notificationId > 0) {
            FCMMessageManager.getINSTANCE().clearPushMessage(Integer.toString(notificationId));
        }

        if (remoteInput == null) {
            return;
        }

        // The reply is read from the same key the reply field was built with.
        String replyText = remoteInput.getString(KEY_TEXT_REPLY);
    }
}
