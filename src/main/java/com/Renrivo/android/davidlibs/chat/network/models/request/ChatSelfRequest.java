/*
 * Request that carries only the URL and access string handled by BaseRequest.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

public class ChatSelfRequest extends BaseRequest {
    public ChatSelfRequest(String apiUrl, String accessString) {
        super(apiUrl, accessString);
    }
}
