/*
 * Collects the push messages that share one notification ID. The list starts empty and is returned
 * directly, so callers add to it in place.
 */
package com.renrivo.android.chatapp.model.firebase;

import java.util.ArrayList;
import java.util.List;

public class PushNotification {

    private String id;
    private List<Push> messages;

    public PushNotification(String id) {
        this.id = id;
        messages = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public List<Push> getMessages() {
        return messages;
    }
}
