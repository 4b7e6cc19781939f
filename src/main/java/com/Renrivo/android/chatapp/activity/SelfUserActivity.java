package com.renrivo.android.chatapp.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.fragment.SelfUserFragment;
import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.davidlibs.base.network.models.User;

/**
 * An Android activity that displays additional profile information of the current account
 */
public class SelfUserActivity extends BaseFragmentActivity {

    private SelfUserFragment m_fragment;
    private View m_llFragmentContainer;

    // ---------------------------------------------------------------------------------------------
    // # Interfaces/Abstract-Classes impl. (Activity)
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        // append up arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // set action bar title
        User loginUser = ChatManager.getINSTANCE().getOWNUser();

        // no user present
        if (loginUser == null) {
            // Without a logged-in user the activity closes before any fragment is added, so
            // m_fragment stays null.
            finish();
            return;
        }

        // Falls back to the status menu text when the account has no name.
        getSupportActionBar().setTitle(null != loginUser.getName() ? loginUser.getName() : getString(R.string.menu_status));

        // A recreated screen keeps the fragment it restored.
        if (savedInstanceState == null) {
            m_fragment = new SelfUserFragment();
            getSupportFragmentManager().beginTransaction().
                    add(R.id.llFragmentContainer, m_fragment).
                    commit();
        } else {
            m_fragment = (SelfUserFragment) getSupportFragmentManager().findFragmentById(R.id.llFragmentContainer);
        }

        // The container is kept only for its window token, which is needed to hide the soft
        // keyboard.
        m_llFragmentContainer = findViewById(R.id.llFragmentContainer);
    }

    /**
     * Called when an item in the options menu is selected.
     *
     * @param item - The selected item.
     * @return Returns false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of navigating to a parent activity.
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Finishes this activity once the account was removed.
     */
    @Override
    public void onAccountRemoved() {
        // Account removal may be reported off the UI thread, so finish is posted to the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SelfUserActivity.this.finish();
            }
        });
    }

    /**
     * Allows to deselect the name input once another place is clicked.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a touch-down is checked. Touching outside the focused name field clears its focus
        // and hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (m_fragment.getEditText().isFocused()) {
                Rect outRect = new Rect();
                m_fragment.getEditText().getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    m_fragment.getEditText().clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_llFragmentContainer.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touched view still receives it.
        return super.dispatchTouchEvent(event);
    }
}
