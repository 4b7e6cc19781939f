/*
 * Settings screen. It hosts a ChatPreferenceFragment in the shared container layout and closes on
 * the home button or when the account is removed.
 */
package com.renrivo.android.chatapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.fragment.ChatPreferenceFragment;

public class ChatPreferenceActivity extends BaseFragmentActivity
{


    private ChatPreferenceFragment m_fragment;

    private View m_llFragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_settings);

        // A recreated screen keeps the fragment it restored.
        if (savedInstanceState == null)
        {
            // Set only on a fresh start; after recreation this field stays null while the restored
            // fragment is shown.
            m_fragment = new ChatPreferenceFragment();

            // Uses the framework fragment manager, not the support manager the other screens use.
            getFragmentManager().beginTransaction().add(R.id.llFragmentContainer, m_fragment).commit();
        }

        m_llFragmentContainer = findViewById(R.id.llFragmentContainer);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (android.R.id.home == id)
        {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAccountRemoved()
    {
        // Overrides the base handler, so the account teardown there does not run from this screen;
        // it only finishes on the main thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                finish();
            }
        });
    }
}
