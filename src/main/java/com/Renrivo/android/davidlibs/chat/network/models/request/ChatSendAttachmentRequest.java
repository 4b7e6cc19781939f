/*
 * Holds the four attachment values that ChatSendRequest carries for each file. It does not extend
 * BaseRequest, so it has no URL or access string of its own.
 */
package com.renrivo.android.davidlibs.chat.network.models.request;

public class ChatSendAttachmentRequest {
    private String ClientID;
    private String Description;
    private String FileTime;
    private String Name;

    public ChatSendAttachmentRequest(String clientID, String description, String fileTime, String name) {
        ClientID = clientID;
        Description = description;
        FileTime = fileTime;
        Name = name;
    }
}
