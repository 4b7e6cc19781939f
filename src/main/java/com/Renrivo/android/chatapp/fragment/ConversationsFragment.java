/*
 * Shows the conversation list from the database through ConversationsAdapter and keeps it current.
 * It registers itself with ConversationOverviewManager as the change callback and on the EventBus
 * for account removal. On conversation changes, on the end of UsersManager init, after account
 * removal and on resume, it fills in the own user id if it is missing and swaps the adapter cursor
 * on the UI thread. Tapping a row records it as the current conversation and opens
 * ChatMessagesActivity, and search text filters the adapter. An optional wait cursor is started in
 * onCreate when the database is empty and stopped on the next change callback.
 */
package com.renrivo.android.chatapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.squareup.otto.Subscribe;
import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.activity.ChatMessagesActivity;
import com.renrivo.android.chatapp.adapter.ConversationsAdapter;
import com.renrivo.android.chatapp.events.OnAccountRemovedEvent;
import com.renrivo.android.chatapp.events.OnWaitCursorEvent;
import com.renrivo.android.chatapp.interfaces.IConversationsCallback;
import com.renrivo.android.chatapp.interfaces.IGeneralCallback;
import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.chatapp.manager.ConversationOverviewManager;
import com.renrivo.android.chatapp.manager.UsersManager;
import com.renrivo.android.chatapp.model.Conversation;

public class ConversationsFragment extends ListFragment implements IConversationsCallback, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener
{
    /**
     * Created in onActivityCreated; the callbacks that touch it depend on that step having run.
     */
    private ConversationsAdapter m_adapter;
    private ConversationOverviewManager m_manager;
    private UsersManager m_usersManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_manager = ConversationOverviewManager.getINSTANCE();
        // Passing this makes the fragment the receiver of onConversationsChanged.
        m_manager.init(this);

        m_usersManager = UsersManager.getINSTANCE();

        // Needed for onAccountRemoved to receive events; the fragment is unregistered in
        // onDestroy.
        EventBus.getINSTANCE().register(this);

        int count = DBConversationManager.getINSTANCE().getCount();
        // The wait cursor is started only for an empty database, i.e. a first load, and only if
        // setWcEvent was called before onCreate.
        if(_wcEvent != null && count == 0)
            _wcEvent.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemClickListener(this);
        // Stays null when no own user is known yet; the callbacks below fill it in later.
        String ownUserId = null;

        User ownUser = ChatManager.getINSTANCE().getOWNUser();
        if(ownUser != null)
            ownUserId = ownUser.getId();

        m_adapter = new ConversationsAdapter(getActivity(), ownUserId);
        setListAdapter(m_adapter);

        setHasOptionsMenu(true);

        // The init result may arrive off the main thread, so adapter work is posted to the UI
        // thread, and it is skipped when the fragment is no longer attached.
        m_usersManager.init((IGeneralCallback) result -> {
            if(getActivity() != null)
            {
                getActivity().runOnUiThread(() -> {
                    if(m_adapter.getOwnUserID() == null) // Nur setzen, wenn noch keiner da ist (Logout passiert in OnAccountRemoved)
                    {
                        User currentOwnUser = ChatManager.getINSTANCE().getOWNUser();
                        m_adapter.setOwnUserID(currentOwnUser != null ? currentOwnUser.getId() : null);
                    }

                    m_adapter.swapCursor();
                });
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes any items already in the menu, so only menu_main's items remain.
        menu.clear();

        inflater.inflate(R.menu.menu_main, menu);

        MenuItem item = menu.findItem(R.id.menu_item_search);
        // The search item's action view is a SearchView, and its text changes feed
        // onQueryTextChange below.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(getResources().getText(R.string.ACTIONBAR_SEARCH_HINT));
        searchView.setOnQueryTextListener(this);
    }

    // IConversationsCallback Interface ----------

    @Override
    public void onConversationsChanged()
    {
        Activity activity = getActivity();

        // A detached fragment has no UI thread to post to, so the update is dropped.
        if(activity == null)
            return;

        activity.runOnUiThread(() -> {
            if(m_adapter.getOwnUserID() == null) // Eigenen User nachtragen, falls er bisher nicht bekannt war
            {
                User ownUser = ChatManager.getINSTANCE().getOWNUser();
                m_adapter.setOwnUserID(ownUser != null ? ownUser.getId() : null);
            }

            m_adapter.swapCursor();
            // This change callback is what ends the wait cursor started in onCreate.
            if(_wcEvent != null)
                _wcEvent.onStop();
        });
    }

    @Subscribe
    public void onAccountRemoved(OnAccountRemovedEvent event)
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(() -> {
                // Eigenen User und Cursor zuruecksetzen
                m_adapter.setOwnUserID(null);
                // Dropping the cursor empties the list, so the removed account's conversations
                // disappear before the reload.
                m_adapter.changeCursor(null);

                // Re-initialising triggers the same own-user and cursor refresh as in
                // onActivityCreated.
                m_usersManager.init((IGeneralCallback) result -> { // UsersManager neu initialisieren
                    if(getActivity() != null)
                    {
                        getActivity().runOnUiThread(() -> {
                            if(m_adapter.getOwnUserID() == null) // Nur setzen, wenn noch keiner da ist (Logout passiert in OnAccountRemoved)
                            {
                                User ownUser = ChatManager.getINSTANCE().getOWNUser();
                                m_adapter.setOwnUserID(ownUser != null ? ownUser.getId() : null);
                            }

                            m_adapter.swapCursor();
                        });
                    }
                });
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // With the list in front, no conversation is open; onItemClick sets the id again.
        m_manager.setCurrentConversationID(null);
        m_adapter.swapCursor();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Conversation conversation = (Conversation) m_adapter.getItem(position);
        // The current id is recorded before the chat screen starts.
        m_manager.setCurrentConversationID(conversation.getId());

        // Direkt ins Chat-Window springen
        Intent intent = new Intent(getActivity(), ChatMessagesActivity.class);
        // The chat activity reads the conversation under this extra key.
        intent.putExtra("INTENT_EXTRA_CONVERSATION", conversation);
        startActivity(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getINSTANCE().unregister(this);

        // Both managers were fetched as instances in onCreate; clearINSTANCE is called on each of
        // them when the fragment is destroyed.
        if(m_manager != null)
            m_manager.clearINSTANCE();
        if(m_usersManager != null)
            m_usersManager.clearINSTANCE();
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // SearchView.OnQueryTextListener
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // A null or empty query filters with "", which clears the filter.
        if(TextUtils.isEmpty(newText))
            m_adapter.getFilter().filter("");
        else
            m_adapter.getFilter().filter(newText);

        return true;
    }

    // WC
    private OnWaitCursorEvent _wcEvent;

    /**
     * Must be called before onCreate for the wait cursor to be shown on the first load.
     */
    public void setWcEvent(OnWaitCursorEvent event)
    {
        this._wcEvent = event;
    }
}
