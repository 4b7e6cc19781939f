/*
 * Adds a list of User objects to BaseResponse; getUsers returns the held list itself, or null if
 * it was never set.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.User;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;

import java.util.ArrayList;

public class ChatUsersResponse extends BaseResponse {

    public ArrayList<User> getUsers() {
        return Users;
    }


    private ArrayList<User> Users;
}
