/*
 * Screen for starting a new message, opened from the overview's new-message menu item. It shows a
 * UserOverviewFragment under a titled action bar with an up arrow. Both the up arrow and account
 * removal finish the activity.
 */
package com.renrivo.android.chatapp.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.fragment.UserOverviewFragment;

public class UserOverviewActivity extends BaseFragmentActivity {

    /**
     * Set only when this activity creates the fragment; after recreation it stays null because the
     * restored fragment is not looked up.
     */
    private UserOverviewFragment m_fragment;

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
        getSupportActionBar().setTitle(getString(R.string.ACTIONBAR_USEROVERVIEW_TITLE));

        // The fragment is added to llFragmentContainer from activity_fragment, the same container
        // SelfUserActivity uses. A recreated screen keeps the fragment it restored.
        if (savedInstanceState == null) {
            m_fragment = new UserOverviewFragment();
            getSupportFragmentManager().beginTransaction().
                    add(R.id.llFragmentContainer, m_fragment).
                    commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity and consumes the event; other items go to the base
        // class.
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // # Interfaces/Abstract-Classes impl. (Others)
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onAccountRemoved() {
        // Finishing is posted to the UI thread, so the callback works whichever thread calls it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserOverviewActivity.this.finish();
            }
        });
    }
}
