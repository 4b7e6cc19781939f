package com.renrivo.android.chatapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.renrivo.android.chatapp.R;

/**
 * Shows the open source libraries the app uses and their licences as plain scrollable text.
 * Opened from the settings' about section. PrivacyPolicyInfoActivity shows its own title and text
 * the same way.
 */
public class OpenSourceInfoActivity extends BaseFragmentActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getTitleResource());

        TextView tvInfoText = findViewById(R.id.tvInfoText);
        tvInfoText.setText(getTextResource());
    }

    protected int getTitleResource()
    {
        return R.string.SETTINGS_ABOUT_OPEN_SOURCE_TITLE;
    }

    protected int getTextResource()
    {
        return R.string.INFO_OPEN_SOURCE_TEXT;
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
