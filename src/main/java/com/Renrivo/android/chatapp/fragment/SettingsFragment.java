package com.renrivo.android.chatapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.Time;
import android.view.View;

import com.renrivo.android.chat.shared.App;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.activity.OpenSourceInfoActivity;
import com.renrivo.android.chatapp.activity.PrivacyPolicyInfoActivity;
import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.chatapp.manager.DialogManager;
import com.renrivo.android.chatapp.manager.FCMMessageManager;
import com.renrivo.android.chatapp.manager.UsersManager;
import com.renrivo.android.chatapp.util.Preferences;

import javax.annotation.Nullable;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Key of the stored push flag; the toggle reads it with a default of true.
     */
    public static final String PREF_SETTINGS_PUSH = "PREF_SETTINGS_PUSH";

    Preference about_copyright;
    Preference about_privacy;
    Preference open_source;
    Preference about_build_version;
    Preference account_logout;
    CheckBoxPreference push_Checkbox;

    /**
     * Bound to the thread that runs onCreate; it delays the push request by 1000 ms.
     */
    private Handler m_handler;
    /**
     * Non-null only while a push request is pending.
     */
    private ProgressDialog m_progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        Activity activity = this.getActivity();
        m_handler = new Handler();

        push_Checkbox = (CheckBoxPreference) findPreference("push_checkbox");
        // Shows the stored push flag, true when none is stored.
        push_Checkbox.setChecked(Preferences.getPreference(activity, PREF_SETTINGS_PUSH, true));
        // The box has already toggled when this listener runs. The value sent is read when the
        // delayed request starts, 1000 ms later.
        push_Checkbox.setOnPreferenceClickListener(preference -> {
            // A click while a request is pending sends nothing.
            if (m_progressDialog == null) {
                m_progressDialog = DialogManager.showWaitcursorDialog(activity, getString(R.string.SETTINGS_DIALOG_WAITCURSOR_SUMMARY));
                m_handler.postDelayed(() -> UsersManager.getINSTANCE().sendPushInfos(push_Checkbox.isChecked(), success -> {
                    m_progressDialog.cancel();
                    m_progressDialog = null;
                    // On failure, the box is flipped back and nothing is stored; the refusal is
                    // shown while the screen is still there. On success, the new flag is persisted.
                    if(!success) {
                        if (isAdded())
                            DialogManager.showOKDialog(activity, getString(R.string.SETTINGS_DIALOG_CANT_SAVED));
                        // Restores the value the box showed before the click.
                        push_Checkbox.setChecked(!push_Checkbox.isChecked());
                    } else {
                        Preferences.setPreference(activity, PREF_SETTINGS_PUSH, push_Checkbox.isChecked());
                        // Revoke all currently visible push messages
                        FCMMessageManager.getINSTANCE().clearAllPushMessages();
                    }
                }), 1000);
            }
            return true;
        });

        Time now = new Time();
        now.setToNow();
        now.normalize(true);
        about_copyright = findPreference("about_copyright");
        about_copyright.setSummary(String.format(getString(R.string.SETTINGS_ABOUT_COPYRIGHT_SUMMARY), now.year));

        about_privacy = findPreference("about_privacy");
        about_privacy.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(activity, PrivacyPolicyInfoActivity.class));
            return true;
        });

        open_source = findPreference("about_open_source");
        open_source.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(activity, OpenSourceInfoActivity.class));
            return true;
        });

        // Stays empty if the package lookup fails, so the summary then shows the format with an
        // empty version.
        String version = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        about_build_version = findPreference("about_build_version");
        about_build_version.setSummary(String.format(getString(R.string.SETTINGS_ABOUT_BUILD_VERSION_SUMMARY), version));

        account_logout = findPreference("account_logout");
        account_logout.setOnPreferenceClickListener(preference -> {
            // Logout runs only after the user confirms; "no" just dismisses the dialog.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.SETTINGS_LOGOUT_INFO))
                    .setMessage(activity.getString(R.string.SETTINGS_LOGOUT_INFO_TEXT))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the current account, then closes the activity 500 ms later.
                            ChatManager.getINSTANCE().deleteCurrentAccount();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.finish();
                                }
                            }, 500);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create();
            dialog.show();
            // getButton returns the buttons only once the dialog is shown, so styling must follow
            // show(). Both buttons get the same color, and the negative one is also bold.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#018786"));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#018786"));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);

            return true;
        });
    }

    @Override
    public void onDestroy() {
        // The wait dialog goes with the screen; the result callback's cancel then does nothing.
        if (m_progressDialog != null)
            m_progressDialog.cancel();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the action bar height from the app theme. getDimension falls back to 0 if the
        // attribute does not resolve, and the TypedArray is recycled once the value is read.
        TypedArray styledAttributes = App.getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        // Adds the height to the existing top padding and keeps the other sides unchanged.
        view.setPadding(view.getPaddingStart(), view.getPaddingTop() + actionBarSize, view.getPaddingEnd(), view.getPaddingBottom());
    }
}
