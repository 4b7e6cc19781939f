/*
 * Request that extends BaseRequest with an id and a flag for whether thumbnails are included. The
 * URL and access string go to the base constructor.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

public class ChatConversationAttachmentsRequest extends BaseRequest {
    private String id;
    private boolean IncludeThumbnails;

    public ChatConversationAttachmentsRequest(String apiUrl, String accessString, String id, boolean includeThumbnails) {
        super(apiUrl, accessString);
        this.id = id;
        IncludeThumbnails = includeThumbnails;
    }
}
