/*
 * Holds a user id list, set once by the constructor and returned as the same reference by the
 * getter.
 */
package com.renrivo.android.chatapp.events;

import java.util.ArrayList;

/**
 * Event for publishing missing users
 */
public class GetUsersEvent {
    private ArrayList<String> userIds;

    public GetUsersEvent(ArrayList<String> userIds){
        this.userIds = userIds;
    }

    public ArrayList<String> getUserIds() {
        return userIds;
    }
}
