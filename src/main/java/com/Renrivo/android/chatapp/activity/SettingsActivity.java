package com.renrivo.android.chatapp.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.fragment.SettingsFragment;

/**
 * Settings screen opened from the overview menu. It hosts the XML based SettingsFragment below an
 * action bar with an up arrow.
 */
public class SettingsActivity extends BaseFragmentActivity
{

    private SettingsFragment m_fragment;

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
            m_fragment = new SettingsFragment();

            // SettingsFragment is a platform PreferenceFragment, so the platform fragment manager adds
            // it, as in ChatPreferenceActivity.
            getFragmentManager().beginTransaction().add(R.id.llFragmentContainer, m_fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow simply closes this screen.
        if (android.R.id.home == item.getItemId())
        {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
