/*
 * Request that extends BaseRequest with only the id of one attachment.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

public class ChatGetAttachmentRequest extends BaseRequest {

    private String id;

    public ChatGetAttachmentRequest(String apiUrl, String accessString, String id) {
        super(apiUrl, accessString);
        this.id = id;
    }
}
