/*
 * Shows the user list with a search box and opens a chat with the tapped user. All the wiring
 * happens in onCreateOptionsMenu: it creates the adapter, registers this fragment with the
 * UsersManager singleton and connects the search view to the adapter's filter. UsersManager
 * reports changes through onUsersChanged, which refreshes the adapter on the UI thread. A tap
 * builds an app-level Conversation, passes it to ChatMessagesActivity as an intent extra and
 * finishes the host activity.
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
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.model.Conversation;
import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.activity.ChatMessagesActivity;
import com.renrivo.android.chatapp.adapter.UserOverviewAdapter;
import com.renrivo.android.chatapp.interfaces.IUsersCallback;
import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.chatapp.manager.UsersManager;

import java.util.ArrayList;

public class UserOverviewFragment extends ListFragment implements IUsersCallback, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Created only in onCreateOptionsMenu. The refresh, click and search handlers all use it, so
     * they depend on the options menu having been built first.
     */
    private UserOverviewAdapter  m_adapter;
    private UsersManager         m_manager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, so the list listener, adapter and
        // search view are never set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        ListView listView = getListView();
        listView.setOnItemClickListener(this);
        listView.setTextFilterEnabled(true);

        m_adapter = new UserOverviewAdapter(getActivity());
        setListAdapter(m_adapter);

        m_manager = UsersManager.getINSTANCE();
        // Registers this fragment as the IUsersCallback whose onUsersChanged refreshes the list.
        m_manager.init(this);

        inflater.inflate(R.menu.menu_useroverview, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getResources().getText(R.string.ACTIONBAR_SEARCH_HINT));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onUsersChanged() {

        // Skips the refresh when the fragment is detached, because there is no activity to post
        // the work to.
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_adapter.swapCursor();
            }
        });

    }

    @Override
    public void onItemClick(@NonNull AdapterView<?> listView, @NonNull View view, int position, long id) {

        User user = (User) m_adapter.getItem(position);
        // Looks up a stored conversation by the tapped user's ID. When none exists, a new one is
        // built in the else branch.
        Conversation conversation = DBConversationManager.getINSTANCE().getConversation(user.getId());
        com.renrivo.android.chatapp.model.Conversation chatApp_conversation;
        if (conversation != null) {

            // Wraps the stored conversation but overwrites its display name and query user ID with
            // the tapped user's values. The image key is set only when both the image and its key
            // are non-null.
            chatApp_conversation = new com.renrivo.android.chatapp.model.Conversation(conversation);
            chatApp_conversation.setMultipleName(user.getName());
            chatApp_conversation.setQueryUserID(user.getId());
            if (user.getImage() != null && user.getImage().getKey() != null)
                chatApp_conversation.setImageKey(user.getImage().getKey());

        } else {

            chatApp_conversation = new com.renrivo.android.chatapp.model.Conversation();
            chatApp_conversation.setMultipleName(user.getName());
            chatApp_conversation.setQueryUserID(user.getId());

            if (user.getImage() != null && user.getImage().getKey() != null)
                chatApp_conversation.setImageKey(user.getImage().getKey());

            // Participants are set only when the own user is known. For own user X and tapped user
            // Y the list is [X, Y]; otherwise the participants stay unset.
            ArrayList<String> users = new ArrayList<>();

            if (ChatManager.getINSTANCE().getOWNUser() != null) {
                users.add(ChatManager.getINSTANCE().getOWNUser().getId());
                users.add(user.getId());
                chatApp_conversation.setParticipants(users);
            }

        }

        Intent intent = new Intent(getActivity(), ChatMessagesActivity.class);
        intent.putExtra("INTENT_EXTRA_CONVERSATION", chatApp_conversation);

        startActivity(intent);

        // Finishing the host activity removes it from the back stack, so leaving the chat does not
        // return to this list.
        getActivity().finish();

    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // TextUtils.isEmpty is also true for null, so a null or empty query clears the filter by
        // passing an empty string.
        if (TextUtils.isEmpty(newText)) {
            m_adapter.getFilter().filter("");
        }
        else {
            m_adapter.getFilter().filter(newText);
        }

        // True tells the SearchView that the text change was handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False leaves submit handling to the SearchView's default behaviour; filtering already
        // happens on every text change.
        return false;
    }
}
