package com.renrivo.android.davidlibs.chat.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.request.BaseRequest;

/**
 * Request that extends BaseRequest with a limit, an id, a newer-or-older flag, a time stamp and
 * two flags for attachments and thumbnails.
 */
public class ChatSyncRequest extends BaseRequest {
    private int Limit;
    private String id;
    private boolean GetNewer;
    private String TimeStamp;
    private boolean IncludeAttachments;
    private boolean IncludeThumbnails;

    /**
     * Leaves IncludeAttachments and IncludeThumbnails at false, which is the same as calling the
     * longer constructor with both flags false.
     */
    public ChatSyncRequest(String apiUrl, String accessString, int limit, String id, boolean getNewer, String timeStamp) {
        super(apiUrl, accessString);
        Limit = limit;
        this.id = id;
        GetNewer = getNewer;
        TimeStamp = timeStamp;
    }

    /**
     * Sets the same four values as the shorter constructor and also sets both include flags.
     */
    public ChatSyncRequest(String apiUrl, String accessString, int limit, String id, boolean getNewer, String timeStamp, boolean IncludeAttachments, boolean IncludeThumbnails) {
        super(apiUrl, accessString);
        Limit = limit;
        this.id = id;
        GetNewer = getNewer;
        TimeStamp = timeStamp;
        this.IncludeAttachments = IncludeAttachments;
        this.IncludeThumbnails = IncludeThumbnails;
    }
}
