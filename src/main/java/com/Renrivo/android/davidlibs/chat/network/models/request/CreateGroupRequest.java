/*
 * Request that extends BaseRequest with a group name and the list of participants. Both values are
 * stored as given and are not checked.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

import java.util.ArrayList;

public class CreateGroupRequest extends BaseRequest {
    private String Name;
    private ArrayList<String> Participants;

    public CreateGroupRequest(String apiUrl, String accessString, String name, ArrayList<String> participants) {
        super(apiUrl, accessString);
        this.Name = name;
        this.Participants = participants;
    }
}
