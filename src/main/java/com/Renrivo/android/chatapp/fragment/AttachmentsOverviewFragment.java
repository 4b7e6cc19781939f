/*
 * Shows a conversation's attachments in a searchable list. onCreate reads the conversation from
 * the arguments, initialises the shared AttachmentsOverviewManager with this fragment and the
 * conversation id, and registers on the EventBus. onActivityCreated builds the adapter and shows a
 * progress dialog while it is empty. The adapter is bound to the list when the options menu is
 * created, and the search view's text changes feed the adapter's filter. onAttachmentsChanged
 * closes the dialog and swaps the adapter's cursor on the UI thread. onDestroy unregisters from
 * the bus and clears the manager instance.
 */
package com.renrivo.android.chatapp.fragment;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.adapter.AttachmentsOverviewAdapter;
import com.renrivo.android.chatapp.events.IAttachmentsCallback;
import com.renrivo.android.chatapp.manager.AttachmentsOverviewManager;
import com.renrivo.android.chatapp.model.Conversation;

public class AttachmentsOverviewFragment extends ListFragment implements IAttachmentsCallback, SearchView.OnQueryTextListener {
    private final String TAG = AttachmentsOverviewFragment.class.getName();

    private ProgressDialog m_waitCursor;
    private AttachmentsOverviewAdapter m_attachmentsAdapter;
    private Conversation m_conversation;
    private AttachmentsOverviewManager m_attachmentsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            // The key must match what the caller put into the arguments. Without arguments,
            // m_conversation stays null and onActivityCreated passes null to the adapter.
            m_conversation = getArguments().getParcelable("INTENT_EXTRA_CONVERSATION");
            // The manager is a shared singleton: init binds it to this fragment and conversation
            // id, and onDestroy clears it again.
            m_attachmentsManager = AttachmentsOverviewManager.getINSTANCE();
            m_attachmentsManager.init(this, m_conversation.getId());
        }
        EventBus.getINSTANCE().register(this);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attachments_overview, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The adapter exists only from onActivityCreated on, so an earlier configuration change
        // does nothing here.
        if(m_attachmentsAdapter != null){
            m_attachmentsAdapter.swapCursor();
            m_attachmentsAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        m_attachmentsAdapter = new AttachmentsOverviewAdapter(getActivity(), m_conversation, this);

        // With nothing to show yet, a progress dialog covers the wait until onAttachmentsChanged
        // closes it.
        if (m_attachmentsAdapter.getCount() == 0)
            showWaitcursorDialog();

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The list wiring lives here rather than in onActivityCreated, so it depends on
        // setHasOptionsMenu(true) having been called. The adapter also serves as the item click
        // listener.
        ListView listView = getListView();
        listView.setOnItemClickListener(m_attachmentsAdapter);
        listView.setTextFilterEnabled(true);
        setListAdapter(m_attachmentsAdapter);

        inflater.inflate(R.menu.menu_attachmentsoverview, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_item_search));
        searchView.setQueryHint(getResources().getText(R.string.ACTIONBAR_SEARCH_HINT));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onAttachmentsChanged() {
        // The dialog is closed even when the fragment is detached. The cursor swap goes through
        // runOnUiThread, which lets this callback be invoked from a background thread.
        hideWaitcursorDialog();
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> m_attachmentsAdapter.swapCursor());
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getINSTANCE().unregister(this);
        if(m_attachmentsManager != null){
            m_attachmentsManager.clearINSTANCE();
        }
        super.onDestroy();
    }

    private void showWaitcursorDialog() {
        // A new dialog is built only when none exists or the previous one is no longer showing, so
        // repeated calls don't stack dialogs.
        if (m_waitCursor == null || !m_waitCursor.isShowing()) {
            m_waitCursor = new ProgressDialog(getActivity());
            m_waitCursor.setCancelable(true);
            m_waitCursor.setProgress(0);
            m_waitCursor.setMessage(getString(R.string.DIALOG_ATTACHMENT_WAIT_CURSOR));
            m_waitCursor.show();
        }
    }

    private void hideWaitcursorDialog() {
        // Does nothing when the dialog was never created or is already gone.
        if (m_waitCursor != null && m_waitCursor.isShowing())
            m_waitCursor.cancel();

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView's default, since filtering
        // already happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Null and empty queries both become an empty filter string, so the filter never receives
        // null. Returning true marks the change as handled.
        if (TextUtils.isEmpty(query)) {
            m_attachmentsAdapter.getFilter().filter("");
        } else {
            m_attachmentsAdapter.getFilter().filter(query);
        }
        return true;
    }
}
