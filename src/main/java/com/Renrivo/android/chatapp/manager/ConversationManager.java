/*
 * Keeps one shared manager for the open conversation and offers message sync, mark-as-read,
 * sending, typing notices and control of the ping service on top of a ConversationConnector. init
 * must run first, because it stores the conversation id, the callbacks and the own user that the
 * public methods read. Network and database work runs in static AsyncTask subclasses. Each task
 * gets its connector, callbacks and ids when it is built, so it never reads the manager's fields
 * while it runs. Otto events arriving on the EventBus are passed on to the registered callbacks,
 * and a conversation-created event switches the current id and starts a full sync.
 */
package com.renrivo.android.chatapp.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.renrivo.android.chat.db.manager.DBAttachmentManager;
import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.manager.DBMessageManager;
import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.android.chat.db.model.Attachment;
import com.renrivo.android.chat.db.model.Conversation;
import com.renrivo.android.chat.db.model.Message;
import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.events.OnConversationCreatedEvent;
import com.renrivo.android.chatapp.events.OnMessageSendedEvent;
import com.renrivo.android.chatapp.events.OnMessagesEvent;
import com.renrivo.android.chatapp.events.OnTypingEvent;
import com.renrivo.android.chatapp.events.OnUpdateMessageEvent;
import com.renrivo.android.chatapp.interfaces.IMessagesCallback;
import com.renrivo.android.chatapp.interfaces.ISendMessageCallback;
import com.renrivo.android.chatapp.interfaces.ITypingCallback;
import com.renrivo.android.chatapp.service.ConversationPingService;
import com.renrivo.android.chatapp.service.SendMessageService;
import com.renrivo.android.davidlibs.chat.network.ConversationConnector;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatSyncResponse;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Manager zum Lesen, Senden, etc der Nachrichten einer Conversation
 *
 */
public class ConversationManager extends BaseChatManager<ConversationConnector>
{
    private static final String TAG = "ConversationManager";

    /**
     * Lazily created singleton; clearINSTANCE sets it back to null, so the next getINSTANCE builds
     * a fresh manager with no callbacks or conversation.
     */
    private static ConversationManager      INSTANCE;
    /**
     * Own user loaded in init; sending and typing do nothing while it is null.
     */
    private User                            m_user;
    /**
     * Conversation that chatSync and startConversationPing work on; it is replaced when a
     * conversation-created event arrives.
     */
    private String                          m_currentConversationID;

    /**
     * Any of these callbacks may be null, and each use checks for null first.
     */
    private IMessagesCallback               m_messagesCallback;
    private ISendMessageCallback            m_sendMessageCallback;
    private ITypingCallback                 m_typingCallback;

    /**
     * Not synchronized; the first caller creates the instance.
     */
    public static ConversationManager getINSTANCE()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new ConversationManager();
        }

        return INSTANCE;
    }

    /**
     * Stores the conversation and the callbacks that later calls read, loads the own user from the
     * database and subscribes to the EventBus. An exception while registering is printed and init
     * goes on. readyForConnection is empty in this class, so no network call starts here.
     */
    public void init(String conversationId, IMessagesCallback messagesCallback, ISendMessageCallback sendMessageCallback)
    {
        m_messagesCallback      = messagesCallback;
        m_sendMessageCallback   = sendMessageCallback;
        m_currentConversationID = conversationId;
        m_user                  = DBUserManager.getINSTANCE().getOwnUser();

        try
        {
            EventBus.getINSTANCE().register(this);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        readyForConnection();
    }

    /**
     * Set apart from init and not reset by it, so a typing callback survives a later init.
     */
    public void setTypingCallback(ITypingCallback typingCallback)
    {
        m_typingCallback = typingCallback;
    }

    public User getUser()
    {
        return m_user;
    }

    /**
     * Liest / Updated alle Nachrichten einer Conversation
     * @param getNewer      true = Neue Nachrichten werden geladen. false = Es werden die älteren Nachrichten geladen
     * @param markAsRead    true = Es wird direkt danach der MarkAsRead gerufen.
     * @param loadAttachs   true = Es wird versucht alle Attachements zu laden.
     * @param thumb         true = Thumbnails werden mitgeladen.
     */
    public void chatSync(boolean getNewer, boolean markAsRead, boolean loadAttachs, boolean thumb)
    {
        // Without an API token or a current conversation id the call returns silently. The
        // callback and the connector are captured now, so a later init does not redirect a sync
        // that is already running.
        if(ChatApp.getApiToken() != null && !TextUtils.isEmpty(m_currentConversationID))
        {
            final SyncChatTask task = new SyncChatTask(getNewer, markAsRead, loadAttachs, thumb, m_messagesCallback, getConnector());
            task.execute(m_currentConversationID);
        }
    }

    /**
     * Setzt alle Nachrichten einer Conversation auf Gelesen
     */
    public void markViewed(String conversationID)
    {
        // Unlike chatSync, this takes any conversation id. A missing token is logged, and
        // MarkViewedTask decides whether a server call is needed.
        if(ChatApp.getApiToken() == null)
        {
            Log.e(TAG, "MarkViewed - Missing Api Token");
            return;
        }

        final MarkViewedTask task = new MarkViewedTask(getConnector(), m_messagesCallback);
        task.execute(conversationID);
    }

    /**
     * These overloads pass null for the missing outsiders and attachment.
     */
    public void sendMessage(String conversationID, String message)
    {
        sendMessage(conversationID, message, null);
    }
    public void sendMessage(String conversationID, String message, ArrayList<String> outsiders)
    {
        sendMessage(conversationID, message, outsiders, null);
    }

    /**
     * Sendet eine Nachricht
     */
    public void sendMessage(String conversationID, String message, ArrayList<String> outsiders, Attachment attachment)
    {
        // Without a token nothing is stored locally and no callback fires.
        if(ChatApp.getApiToken() == null)
        {
            return;
        }

        final SendMessageTask task = new SendMessageTask(m_sendMessageCallback);
        // Arguments are positional; SendMessageTask reads indexes 0 to 4 in exactly this order, so
        // the two places must change together.
        task.execute(conversationID,message,outsiders,attachment,m_user);
    }

    /**
     * Startet den SendMessageService neu, damit die ausstehenden Nachrichten gesendet werden
     */
    private static void startChatSendMessageService()
    {
        // Stops any running instance before starting, so each call goes through a new service
        // start.
        final Context context = ChatApp.getContext();
        context.stopService(new Intent(context, SendMessageService.class));
        context.startService(new Intent(context, SendMessageService.class));
    }

    public void typing(String conversationId)
    {
        // Needs the token and the own user from init; an empty conversation id is ignored.
        if(ChatApp.getApiToken() == null || m_user == null)
        {
            return;
        }

        if(!TextUtils.isEmpty(conversationId))
        {
            final SetTypingTask task = new SetTypingTask(getConnector());
            task.execute(conversationId);
        }
    }

    public void startConversationPing()
    {
        // The service gets the id as the "INTENT_CONVERSATIONID" extra; nothing starts before a
        // conversation id is known.
        if(m_currentConversationID != null)
        {
            final Intent intent = new Intent(ChatApp.getContext(), ConversationPingService.class);
            intent.putExtra("INTENT_CONVERSATIONID", m_currentConversationID);

            ChatApp.getContext().startService(intent);
        }
    }
    public void stopConversationPing()
    {
        // Stopping needs no id, because the intent only names the service class.
        final Intent intent = new Intent(ChatApp.getContext(), ConversationPingService.class);
        ChatApp.getContext().stopService(intent);
    }



    @Override
    protected ConversationConnector getConnectorInstance()
    {
        return new ConversationConnector(ChatApp.getContext(), this);
    }

    /**
     * Empty here, so calling it from init has no network side effect.
     */
    @Override
    protected void readyForConnection()
    {

    }

    /**
     * Drops the singleton, unsubscribes from the bus and calls unregisterListener. After this,
     * events no longer reach this instance's callbacks.
     */
    @Override
    public void clearINSTANCE()
    {
        INSTANCE = null;
        EventBus.getINSTANCE().unregister(this);
        unregisterListener();
    }


    @Subscribe
    public void onConversationCreatedEvent(OnConversationCreatedEvent event)
    {
        if(event != null && event.getConversation() != null)
        {
            // The new conversation becomes current before the sync, so chatSync(true, true, true,
            // true) loads its newer messages with attachments and thumbnails and marks them read.
            // Only then is the send callback told.
            m_currentConversationID = event.getConversation().getId();

            chatSync(true, true, true, true);

            if(m_sendMessageCallback != null)
            {
                m_sendMessageCallback.onConversationCreated(event.getConversation());
            }
        }
    }

    @Subscribe
    public void onMessageSendedEvent(OnMessageSendedEvent event)
    {
        if(m_sendMessageCallback != null)
        {
            m_sendMessageCallback.onMessageSended();
        }
    }

    @Subscribe
    public void onUpdateMessageEvent(OnUpdateMessageEvent event)
    {
        if(m_messagesCallback != null)
        {
            m_messagesCallback.onUpdateMessage();
        }
    }

    @Subscribe
    public void onMessagesEvent(OnMessagesEvent event)
    {
        if(m_messagesCallback != null && event != null)
        {
            // The count is -1 for loads of newer messages (see SyncChatTask) and in the event
            // posted by ConversationOverviewManager; otherwise it is the size of an older page.
            m_messagesCallback.onMessages(event.getCount());
        }
    }

    @Subscribe
    public void onTypingEvent(OnTypingEvent event)
    {
        if(m_typingCallback != null && event != null)
        {
            m_typingCallback.onTyping(event.getTyping());
        }
    }


    /**
     * Sends a typing notice for each given id. The value 5 is passed to the connector unchanged.
     */
    private static class SetTypingTask extends AsyncTask<String, Void, Void>
    {
        private final ConversationConnector _connector;

        SetTypingTask(ConversationConnector connector)
        {
            _connector = connector;
        }

        @Override
        protected Void doInBackground(String... ids)
        {
            for(String id : ids)
            {
                _connector.typing(ChatApp.getApiToken(), id, 5);
            }

            return null;
        }
    }

    private static class MarkViewedTask extends AsyncTask<String, Void, Void>
    {
        private final ConversationConnector _connector;
        private final IMessagesCallback _messagesCallback;

        MarkViewedTask(ConversationConnector connector, IMessagesCallback messagesCallback)
        {
            _connector          = connector;
            _messagesCallback   = messagesCallback;
        }

        @Override
        protected Void doInBackground(String... ids)
        {
            // For each id, onUpdateMessage is called first, from the background thread. The loop
            // then returns at the first id with no unread messages, so any later ids are skipped.
            // Otherwise the local messages are marked viewed before the server call.
            for(String id : ids)
            {
                if (_messagesCallback != null)
                {
                    _messagesCallback.onUpdateMessage();
                }

                if (!DBConversationManager.getINSTANCE().hasUnreadMessages(id))
                {
                    return null;
                }

                DBMessageManager.getINSTANCE().markViewed(id);
                _connector.markViewed(ChatApp.getApiToken(), id);
            }

            return null;
        }
    }

    private static class SendMessageTask extends AsyncTask<Object, Void, Void>
    {
        private final ISendMessageCallback _sendMessageCallback;

        SendMessageTask(ISendMessageCallback sendMessageCallback)
        {
            _sendMessageCallback = sendMessageCallback;
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            // Index order: 0 conversation id (null means a new conversation), 1 text, 2 outsiders,
            // 3 attachment, 4 sender.
            final String conversationID         = (String) params[0];
            final String      message           = (String)  params[1];
            ArrayList<String> outsiders         = null;
            // The instanceof check leaves outsiders null when a null is passed.
            if(params[2] instanceof  ArrayList<?>)
            {
                outsiders = (ArrayList<String>)  params[2];
            }
            final Attachment  attachment        = (Attachment) params[3];
            final User        user              = (User) params[4];

            ArrayList<String> participants = new ArrayList<>();
            // Outsiders become the participants of a new conversation. With no outsiders and no
            // conversation id there is nobody to create it for, so the task ends.
            if(outsiders != null)
            {
                for (String u : outsiders)
                {
                    participants.add(u);
                }
            }
            else if(conversationID == null)
            {
                // Ohne Teilnehmer kann keine neue Conversation angelegt werden
                return null;
            }

            // Without a user nothing is stored, no callback fires and the service is not
            // restarted.
            if(user != null)
            {
                Conversation conv   = null;
                // One random UUID is the message's client id and, for a new conversation, also its
                // id and client id. Example: conversationID null and UUID "u" gives conversation
                // "u", message client id "u" and message conversation id "u".
                String       msgID  = UUID.randomUUID().toString();
                // The attachment id is the current epoch milliseconds as text, used as both its id
                // and its client id.
                final String attID  = String.valueOf(new Date().getTime());


                if(conversationID == null)
                {
                    conv = new Conversation();
                    conv.setId(msgID);
                    conv.setClientID(msgID);
                    conv.setParticipants(participants);
                    DBConversationManager.getINSTANCE().add(conv);
                }

                Message msg = new Message();
                msg.setClientID(msgID);
                msg.setGeneratedTime();
                msg.setText(message);
                msg.setSender(user.getId());
                msg.setConversationID(conversationID != null ? conversationID : msgID);
                msg.setAttachments(attachment != null ? 1 : 0);
                DBMessageManager.getINSTANCE().add(msg);

                if(attachment != null)
                {
                    attachment.setID(attID);
                    attachment.setClientID(attID);
                    // The attachment takes the message text as its description and is tied to the
                    // message through the message's client id.
                    attachment.setDescription(message);
                    attachment.setConversationID(conversationID == null ? msgID : conversationID);
                    attachment.setMessageID(msg.getClientID());
                    DBAttachmentManager.getINSTANCE().add(attachment);
                }

                // Runs on the background thread. The service is restarted only after the message
                // and attachment are in the database.
                if(_sendMessageCallback != null) _sendMessageCallback.onMessageSending();

                startChatSendMessageService();
            }

            return null;
        }
    }

    /**
     * Fetches one page of messages per conversation, newer or older than a stored timestamp. It
     * stores the messages and attachments, updates the more-available flag and the stored
     * timestamp, and pages forward on its own for newer loads.
     */
    private static class SyncChatTask extends AsyncTask<String,Void,Void>
    {
        private final boolean _getNewer;
        private final boolean _markAsRead;
        private final boolean _loadAttachs;
        private final boolean _thumb;
        private final IMessagesCallback _messagesCallback;
        private final ConversationConnector _connector;

        SyncChatTask(boolean getNewer, boolean markAsRead, boolean loadAttachs, boolean thumb, IMessagesCallback messagesCallback, ConversationConnector connector)
        {
            _getNewer               = getNewer;
            _markAsRead             = markAsRead;
            _loadAttachs            = loadAttachs;
            _thumb                  = thumb;
            _messagesCallback       = messagesCallback;
            _connector              = connector;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            final DBAttachmentManager attachmentMgr = DBAttachmentManager.getINSTANCE();
            final DBMessageManager messageMgr       = DBMessageManager.getINSTANCE();
            final DBConversationManager convMgr     = DBConversationManager.getINSTANCE();

            for(String conversationID : params)
            {
                // Page size sent with each request.
                int count     = 50;
                // A separate timestamp is kept for each direction.
                String timestamp = DBConversationManager.getINSTANCE().getTimeStamp(conversationID, _getNewer);

                // When loading older messages with no stored timestamp, it falls back to the
                // timestamp from getLastMesageTimeStamp.
                if(!_getNewer && TextUtils.isEmpty(timestamp))
                {
                    timestamp = messageMgr.getLastMesageTimeStamp(conversationID);
                }

                Log.d("ConvTimestamp", "Value: " + timestamp + " ID:" + conversationID + " New:" + _getNewer);

                // An empty timestamp becomes "0", which the more-available check below uses to
                // spot a first load.
                if(TextUtils.isEmpty(timestamp))
                {
                    timestamp = "0";
                }

                ChatSyncResponse response = _connector.chatSync(ChatApp.getApiToken(), count, conversationID, _getNewer, timestamp, _loadAttachs, _thumb);

                // If the check fails or the page is empty, nothing is stored, no callback fires
                // and this id is done.
                if (BaseChatManager.checkResponse(response) && response.getMessages() != null && response.getMessages().size() > 0)
                {
                    final ArrayList<Message> messages       = new ArrayList<Message>();
                    final ArrayList<Attachment> attachments = new ArrayList<Attachment>();

                    for (int i = 0; i < response.getMessages().size(); i++)
                    {
                        final Message msg = new Message(response.getMessages().get(i));
                        messages.add(msg);

                        // Attachments are collected and stored only when loadAttachs is set.
                        if (_loadAttachs)
                        {
                            if (msg.getAttachedFiles() != null)
                            {
                                for (com.renrivo.android.davidlibs.chat.network.models.Attachment attachedFile : msg.getAttachedFiles())
                                {
                                    attachments.add(new Attachment(attachedFile));
                                }
                            }
                        }
                    }

                    if (_loadAttachs) attachmentMgr.addAll(attachments);
                    // All later steps run only when messageMgr.addAll returns true.
                    if (messageMgr.addAll(messages))
                    {
                        // Marking as read also needs the app to be running.
                        if (_markAsRead && conversationID != null && ChatApp.isAppRunning())
                        {
                            messageMgr.markViewed(conversationID);
                        }

                        if (!_getNewer)
                        {
                            // Older loads store the server's more-available flag as it is.
                            convMgr.updateMoreAvailable(conversationID, response.isMoreAvailable());
                            if (_messagesCallback != null)
                            {
                                _messagesCallback.onMoreAvailable(response.isMoreAvailable());
                            }
                        }

                        // A first newer load that gets fewer messages than the server counts has
                        // older ones left. Example: timestamp "0", count 120, 50 messages, so more
                        // available is set true.
                        if (_getNewer && response.getCount() > messages.size() && timestamp.equalsIgnoreCase("0"))
                        {
                            convMgr.updateMoreAvailable(conversationID, true);
                            if (_messagesCallback != null)
                            {
                                _messagesCallback.onMoreAvailable(true);
                            }
                        }

                        if (_messagesCallback != null)
                        {
                            // -1 for newer loads; for older loads it is the page size received,
                            // for example 50.
                            _messagesCallback.onMessages(_getNewer ? -1 : response.getMessages().size());
                        }

                        if (!TextUtils.isEmpty(response.getNextTimeStamp()))
                        {
                            // The next timestamp is stored for the same direction that was loaded.
                            final boolean updated = convMgr.updateTimeStamp(conversationID, response.getNextTimeStamp(), _getNewer);
                            Log.d("ConvTimestamp", "Next Value: " + response.getNextTimeStamp() + " " + updated);

                            if(updated && _getNewer)
                            {
                                if(response.isMoreAvailable())
                                {
                                    // Newer loads page on their own: the same id is synced again
                                    // and reads the timestamp just stored. This repeats until the
                                    // timestamp is not updated, the server reports no more, or a
                                    // page is empty.
                                    doInBackground(conversationID);
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }
    }
}
