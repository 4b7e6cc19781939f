/*
 * Request that extends BaseRequest with a list of user ids, kept as the caller's own list.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

import java.util.ArrayList;

public class ChatUsersRequest extends BaseRequest {

    private ArrayList<String> Users;

    public ChatUsersRequest(String apiUrl, String accessString, ArrayList<String> users) {
        super(apiUrl, accessString);
        Users = users;
    }
}
