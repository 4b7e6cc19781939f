/*
 * Holds the method name strings that the chat connectors pass as the first argument of their
 * request constructors, grouped by the area each one serves.
 */
package com.renrivo.android.davidlibs.chat.network;

public class ChatMethods {
    /**
     * Methods for Conversations
     */
    public static final String CHAT_PING = "Chat.Ping";
    public static final String CHAT_CONVERSATIONS = "Chat.Conversations";
    /**
     * The strings are sent exactly as written, so changing a value changes which remote method a
     * request names, while every Java reference still compiles.
     */
    public static final String CHAT_SYNC = "Chat.Sync";

    /**
     * Methods for Conversation
     */
    public static final String CHAT_MESSAGES = "Chat.Messages";
    /**
     * CHAT_SEND is used by both sendMessage overloads, the one with files and the one without.
     */
    public static final String CHAT_SEND = "Chat.Send";
    public static final String CHAT_MARKVIEWED = "Chat.MarkViewed";
    public static final String CHAT_CONVERSATION_TYPING = "Chat.Conversation.Typing";
    public static final String CHAT_CONVERSATION_PING = "Chat.Conversation.Ping";
    public static final String CHAT_CONVERSATION_ATTACHMENTS = "Chat.Conversation.Attachments";
    public static final String CHAT_GET_ATTACHMENT = "Chat.GetAttachment";

    /**
     * Methods for Users
     */
    public static final String CHAT_SELF = "Chat.Self";
    public static final String CHAT_USERS = "Chat.Users";
    public static final String CHAT_UPDATESTATE = "Chat.UpdateState";

    /**
     * Methods for Groups
     */
    public static final String CHAT_CREATE_GROUP = "Chat.CreateGroup";

}
