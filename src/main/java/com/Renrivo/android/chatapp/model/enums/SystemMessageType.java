/*
 * Lists the kinds of system message, from group and member changes to live comment events, with
 * UNKNOWN for any other kind.
 */
package com.renrivo.android.chatapp.model.enums;

public enum SystemMessageType {
    NORMAL,
    ATTACHMENT_ADDED,
    GROUP_CREATED,
    USER_ADDED,
    USER_LEAVED,
    LIVE_COMMENT_MEMBERS,
    LIVE_COMMENT_MEMBERS_CC,
    LIVE_COMMENT_LEAVE,
    LIVE_COMMENT_CLOSE,
    GROUP_USER_REMOVED,
    UNKNOWN
}
