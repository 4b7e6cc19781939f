/*
 * Adds a list of Attachment objects to BaseResponse; getAttachments returns the very list held in
 * the public field, not a copy.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;
import com.renrivo.android.davidlibs.chat.network.models.Attachment;

import java.util.ArrayList;

public class ChatConversationAttachmentsResponse extends BaseResponse {

    public ArrayList<Attachment> getAttachments() {
        return Attachments;
    }


    public ArrayList<Attachment> Attachments;
}
