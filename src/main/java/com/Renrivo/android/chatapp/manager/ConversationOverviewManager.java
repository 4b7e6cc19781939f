/*
 * Keeps one shared manager for the conversation list. It fetches conversations from a
 * ConversationsConnector in an AsyncTask and reconciles them with the local database on the main
 * thread. init registers on the EventBus and, when there is an API token, runs a full fetch that
 * removes local conversations the server no longer returns, then starts the ping service.
 * Conversation-created and check events trigger partial fetches. After each successful fetch, up
 * to ten newly seen conversations get a message sync through ConversationManager, and the callback
 * and an OnMessagesEvent(-1) tell listeners the list changed.
 */
package com.renrivo.android.chatapp.manager;

import android.content.Intent;
import android.os.AsyncTask;

import com.squareup.otto.Subscribe;
import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.manager.DBMessageManager;
import com.renrivo.android.chat.db.model.Conversation;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.events.OnConversationCheckEvent;
import com.renrivo.android.chatapp.events.OnConversationCreatedEvent;
import com.renrivo.android.chatapp.events.OnMessagesEvent;
import com.renrivo.android.chatapp.interfaces.IConversationsCallback;
import com.renrivo.android.chatapp.service.ChatPingService;
import com.renrivo.android.davidlibs.chat.network.ConversationsConnector;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatConversationsResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Verwaltet die Gespräche (Übersicht)
 *
 */
public class ConversationOverviewManager extends BaseChatManager<ConversationsConnector>
{
    /**
     * Lazily created singleton, reset to null by clearINSTANCE.
     */
    private static ConversationOverviewManager INSTANCE;
    private IConversationsCallback m_conversationsCallback;

    /**
     * Set only through setCurrentConversationID; a fetch that returns this id marks it viewed.
     */
    private String m_currentConversationID;

    public static ConversationOverviewManager getINSTANCE()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new ConversationOverviewManager();
        }

        return INSTANCE;
    }

    /**
     * readyForConnection runs last, so the callback is already stored when the first fetch
     * finishes.
     */
    public void init(IConversationsCallback conversationsCallback)
    {
        m_conversationsCallback = conversationsCallback;

        try
        {
            EventBus.getINSTANCE().register(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }


        readyForConnection();
    }

    /**
     * Gibt die aktuelle ConversationID an (wird nicht mit "Conversations" aktualisiert)
     */
    public void setCurrentConversationID(String conversationID)
    {
        m_currentConversationID = conversationID;
    }

    /**
     * holt die Gespräche
     * @param conversationIDs   Beliebig
     * @param includeMessage    Wenn true, kommt die letzte Message zurück
     * @param markAsDeleted     true = Im Raw werden alle Conversation markiert dich nicht übergeben wurden
     */
    public void getConversations(ArrayList<String> conversationIDs, boolean includeMessage, boolean markAsDeleted)
    {
        // Without a token nothing is fetched and no callback fires.
        if(ChatApp.getApiToken() != null)
        {
            new GetConversationsTask(conversationIDs, includeMessage, markAsDeleted).execute();
        }
    }


    /**
     * Lädt die Gespräche einer neu erzeugten Conversation
     */
    @Subscribe
    public void onConversationCreatedEvent(OnConversationCreatedEvent event)
    {
        if(event != null && event.getConversationIds() != null)
        {
            // Fetches only the ids in the event, including the last message, and deletes nothing.
            getConversations(event.getConversationIds(), true, false);
        }
    }

    @Subscribe
    public void onConversationCheck(OnConversationCheckEvent event)
    {
        if(event != null)
        {
            // The event's id list may be null and is passed on unchanged.
            getConversations(event.getConversationIds(), true, false);
        }
    }

    /**
     * Startet einen intervall aller Gespräche
     */
    public void startPing()
    {
        // Stops before starting, so each call goes through a new service start.
        ChatApp.getContext().stopService(new Intent(ChatApp.getContext(), ChatPingService.class));

        final Intent intent = new Intent(ChatApp.getContext(), ChatPingService.class);
        ChatApp.getContext().startService(intent);
    }
    public void stopPing()
    {
        ChatApp.getContext().stopService(new Intent(ChatApp.getContext(), ChatPingService.class));
    }


    @Override
    protected ConversationsConnector getConnectorInstance()
    {
        return new ConversationsConnector(ChatApp.getContext(), this);
    }

    /**
     * Gibt das OK, dass man Daten mit dem Conector (Netwerk Manager) abgleichen kann
     */
    @Override
    protected void readyForConnection()
    {
        // Without a token neither the fetch nor the ping starts. With one, a null id list and
        // markAsDeleted true make this a full reconcile.
        if(ChatApp.getApiToken() != null)
        {
            getConversations(null, true, true);

            startPing();
        }
    }

    @Override
    public void clearINSTANCE()
    {
        INSTANCE = null;

        try
        {
            EventBus.getINSTANCE().unregister(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        unregisterListener();
    }

    /**
     * A non-static inner class, so it uses the outer getConnector and reads
     * m_currentConversationID and m_conversationsCallback when onPostExecute runs.
     */
    private class GetConversationsTask extends AsyncTask<Void, Integer, ChatConversationsResponse>
    {
        ArrayList<String> conversationIDs = null;
        boolean includeMessage;
        boolean markAsDeleted;

        public GetConversationsTask(ArrayList<String> conversationIDs, boolean includeMessage, boolean markAsDeleted)
        {
            this.conversationIDs = conversationIDs;
            this.includeMessage = includeMessage;
            this.markAsDeleted = markAsDeleted;
        }

        @Override
        protected ChatConversationsResponse doInBackground(Void... voids)
        {
            // Runs off the main thread; its result goes to onPostExecute.
            return getConnector().getConversations(ChatApp.getApiToken(), conversationIDs, includeMessage);
        }

        @Override
        protected void onPostExecute(ChatConversationsResponse chatConversationsResponse)
        {
            // A response that fails the check changes nothing, and no callback or event follows.
            if(checkResponse(chatConversationsResponse))
            {
                if(chatConversationsResponse.getConversations() != null && chatConversationsResponse.getConversations().size() > 0)
                {
                    // All conversations in one response share this creation time.
                    final long time = new Date().getTime();

                    ArrayList<Conversation> conversations = new ArrayList<Conversation>();
                    ArrayList<String> deletedIDs = new ArrayList<String>();
                    ArrayList<com.renrivo.android.davidlibs.chat.network.models.Conversation> rawNew = new ArrayList<com.renrivo.android.davidlibs.chat.network.models.Conversation>();

                    ArrayList<Conversation> convRaw = DBConversationManager.getINSTANCE().getAll();
                    ArrayList<String> conversationIDsDB = new ArrayList<String>();
                    ArrayList<String> conversationIDsInc = new ArrayList<String>();

                    if(convRaw != null)
                    {
                        for(Conversation conv : convRaw)
                        {
                            conversationIDsDB.add(conv.getId());
                        }
                    }

                    for(com.renrivo.android.davidlibs.chat.network.models.Conversation incConv : chatConversationsResponse.getConversations())
                    {
                        conversationIDsInc.add(incConv.getId());
                    }

                    for(com.renrivo.android.davidlibs.chat.network.models.Conversation incConv : chatConversationsResponse.getConversations())
                    {
                        // New means returned by the server but not yet in the database.
                        if(!conversationIDsDB.contains(incConv.getId()))
                        {
                            rawNew.add(incConv);
                        }
                    }

                    // deletedIDs collects local conversations missing from the response. They are
                    // deleted only if markAsDeleted is set.
                    if(convRaw != null)
                    {
                        for(com.renrivo.android.davidlibs.chat.network.models.Conversation conv : convRaw)
                        {
                            if(!conversationIDsInc.contains(conv.getId()))
                            {
                                deletedIDs.add(conv.getId());
                            }
                        }
                    }

                    // Every returned conversation is stored, existing ones included.
                    for(int i=0; i < chatConversationsResponse.getConversations().size(); i++)
                    {
                        final Conversation conversation = new Conversation(chatConversationsResponse.getConversations().get(i));
                        conversation.setCreationTime(time);
                        conversations.add(conversation);
                    }

                    DBConversationManager.getINSTANCE().addAll(conversations);

                    if(conversationIDsInc.size() > 0 && m_currentConversationID != null)
                    {
                        for(int i=0; i < conversationIDsInc.size(); i++)
                        {
                            // If the current conversation is in the response and the app is
                            // running, its messages are marked viewed locally and then through
                            // ConversationManager.markViewed.
                            if(m_currentConversationID.equalsIgnoreCase(conversationIDsInc.get(i)) && ChatApp.isAppRunning())
                            {
                                DBMessageManager.getINSTANCE().markViewed(m_currentConversationID);
                                ConversationManager.getINSTANCE().markViewed(m_currentConversationID);
                                break;
                            }
                        }
                    }

                    if(markAsDeleted)
                    {
                        DBConversationManager.getINSTANCE().deleteOldConversationsById(deletedIDs);
                    }

                    // Sorted by the network Conversation's own ordering before the cap below is
                    // applied.
                    Collections.sort(rawNew);

                    for(int u=0; u < rawNew.size(); u++)
                    {
                        // At most ten new conversations are synced per fetch; with 14 new ones,
                        // only the first 10 after sorting are synced.
                        if(u >= 10)
                        {
                            break;
                        }

                        com.renrivo.android.davidlibs.chat.network.models.Conversation conversation = rawNew.get(u);

                        ConversationManager conversationMgr = ConversationManager.getINSTANCE();
                        // Each pass inits the ConversationManager singleton with null callbacks
                        // and syncs newer messages with attachments and thumbnails, without
                        // marking them read. clearINSTANCE then drops the singleton, so the next
                        // pass gets a new instance; the sync task already holds its connector and
                        // id.
                        conversationMgr.init(conversation.getId(), null, null);

                        conversationMgr.chatSync(true, false, true, true);
                        conversationMgr.clearINSTANCE();
                    }
                }

                // This runs for every response that passes the check, even one with no
                // conversations.
                if(m_conversationsCallback != null)
                {
                    m_conversationsCallback.onConversationsChanged();
                }

                EventBus.getINSTANCE().post(new OnMessagesEvent(-1));
            }
        }
    }
}
