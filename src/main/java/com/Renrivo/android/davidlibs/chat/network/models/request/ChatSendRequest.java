/*
 * Request that extends BaseRequest with a conversation id, participants, text, a client id and
 * optional attachments. The constructor reduces each Attachment to a ChatSendAttachmentRequest, so
 * only the client id, description, file time and name of an attachment are carried. Size, crc,
 * thumbnail and the other attachment fields are left out.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;
import com.renrivo.android.davidlibs.chat.network.models.Attachment;

import java.util.ArrayList;

public class ChatSendRequest extends BaseRequest {
    private String id;
    private ArrayList<String> Participants;
    private String Text;
    private String ClientID;
    private ArrayList<ChatSendAttachmentRequest> Attachments;

    public ChatSendRequest(String apiUrl, String accessString, String id, ArrayList<String> participants, String text, String clientID, ArrayList<Attachment> attachments) {
        super(apiUrl, accessString);
        this.id = id;
        this.Participants = participants;
        this.Text = text;
        this.ClientID = clientID;
        // A null list leaves Attachments null, while an empty list gives an empty list. For
        // example, two attachments give two entries in the same order; a null element in the list
        // throws a NullPointerException.
        if (attachments != null) {
            this.Attachments = new ArrayList<>();
            for (Attachment attachment : attachments) {
                this.Attachments.add(new ChatSendAttachmentRequest(attachment.getClientID(), attachment.getDescription(), attachment.getFileTime(), attachment.getName()));
            }
        }
    }
}
