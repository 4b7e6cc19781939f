package com.renrivo.android.chatapp.activity;

import com.renrivo.android.chatapp.R;

/**
 * Shows the privacy policy as plain scrollable text. Opened from the settings' about section.
 */
public class PrivacyPolicyInfoActivity extends OpenSourceInfoActivity
{

    @Override
    protected int getTitleResource()
    {
        return R.string.SETTINGS_ABOUT_PRIVACY_TITLE;
    }

    @Override
    protected int getTextResource()
    {
        return R.string.INFO_PRIVACY_POLICY_TEXT;
    }
}
