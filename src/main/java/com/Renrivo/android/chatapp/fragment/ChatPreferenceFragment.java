package com.renrivo.android.chatapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Renrivo.android.deviceidentifier.DeviceIdentifier;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.activity.OpenSourceInfoActivity;
import com.renrivo.android.chatapp.activity.PrivacyPolicyInfoActivity;
import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.chatapp.manager.DialogManager;
import com.renrivo.android.chatapp.manager.FCMMessageManager;
import com.renrivo.android.chatapp.manager.UsersManager;
import com.renrivo.android.chatapp.util.Preferences;

public class ChatPreferenceFragment extends PreferenceFragment
{
	/**
	 * Key under which the crash-report choice is stored; it is read when the screen is built and
	 * written on every click of that checkbox.
	 */
	public static final String PREF_SEND_CRASHREPORT = "PREF_SEND_CRASHREPORT";
	public static final String PREF_SETTINGS_PUSH = "PREF_SETTINGS_PUSH";

	/**
	 * Non-null while a push update is pending, which makes further taps on the push checkbox do
	 * nothing until the server answers.
	 */
	private ProgressDialog m_progressDialog;
	/**
	 * Bound to the main looper, so the delayed push request and the tap-counter reset both run on
	 * the UI thread.
	 */
	private Handler m_handler;
	/**
	 * Taps on the build-version entry since the last reset; set back to zero on the third tap or
	 * by ResetClickCount.
	 */
	private int m_iBuildVersionClickCount;
	/**
	 * Reset task posted by the latest tap; it is replaced on each tap so that only one
	 * three-second timer is pending.
	 */
	private ResetClickCount m_resetTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_handler = new Handler(getActivity().getMainLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setBackgroundResource(R.color.chat_listview_background);

		// The screen is rebuilt on each view creation, so the checkboxes start from the currently
		// stored values.
		this.setPreferenceScreen(createPreferenceScreen());
		return view;
	}

	private PreferenceScreen createPreferenceScreen()
	{
		final Activity activity = getActivity();
		PreferenceScreen baseScreen = getPreferenceManager().createPreferenceScreen(activity);

        PreferenceCategory catGeneral = new PreferenceCategory(activity);
        catGeneral.setTitle(R.string.SETTINGS_CAT_PUSH);
        baseScreen.addPreference(catGeneral);

        final CheckBoxPreference preference = new CheckBoxPreference(activity);
        preference.setTitle(R.string.SETTINGS_PUSH_TITLE);
        preference.setSummary(R.string.SETTINGS_PUSH_SUMMARY);
		// Seeds the checkbox from the stored push setting, which defaults to true when nothing is
		// stored yet.
		preference.setDefaultValue(Preferences.getPreference(activity, ChatPreferenceFragment.PREF_SETTINGS_PUSH, true));
        // By the time this listener runs, the checkbox has already toggled, so isChecked() reports
        // the state the user just chose.
        preference.setOnPreferenceClickListener(item -> {
			if(m_progressDialog == null)
			{
				m_progressDialog = DialogManager.showWaitcursorDialog(activity, getString(R.string.SETTINGS_DIALOG_WAITCURSOR_SUMMARY));
				// The request starts one second after the tap; the callback receives whether the
				// server accepted the new state.
				m_handler.postDelayed(() -> UsersManager.getINSTANCE().sendPushInfos(preference.isChecked(), success ->
				{
					// The dialog is cleared before the branch so that the next tap can start a new
					// request.
					m_progressDialog.cancel();
					m_progressDialog = null;

					if(!success)
					{
						DialogManager.showOKDialog(activity, getString(R.string.SETTINGS_DIALOG_CANT_SAVED));
						// On failure the toggle is reverted, so the box again matches the last
						// value the server and the stored preference hold.
						preference.setChecked(!preference.isChecked());
					}
					else
					{
						// The choice is persisted only after the server accepted it, and pending
						// push notifications are cleared.
						Preferences.setPreference(activity, PREF_SETTINGS_PUSH, preference.isChecked());
						FCMMessageManager.getINSTANCE().clearAllPushMessages();
					}
				}), 1000);
			}
			return true;
        });
        catGeneral.addPreference(preference);

		PreferenceCategory catAbout = new PreferenceCategory(activity);
		catAbout.setTitle(R.string.SETTINGS_CAT_ABOUT);
		baseScreen.addPreference(catAbout);

		Preference about = new Preference(activity);
		about.setTitle(R.string.SETTINGS_ABOUT_COPYRIGHT_TITLE);
		Time time = new Time();
		time.setToNow();
		time.normalize(true);
		String copyrightSummary = String.format(getString(R.string.SETTINGS_ABOUT_COPYRIGHT_SUMMARY), time.year);
		about.setSummary(copyrightSummary);
		catAbout.addPreference(about);

		about = new Preference(activity);
		about.setTitle(R.string.SETTINGS_ABOUT_PRIVACY_TITLE);
		about.setSummary(R.string.SETTINGS_ABOUT_PRIVACY_SUMMARY);
		about.setOnPreferenceClickListener(item -> {
			startActivity(new Intent(activity, PrivacyPolicyInfoActivity.class));
			return true;
		});
		catAbout.addPreference(about);

		about = new Preference(activity);
		about.setTitle(R.string.SETTINGS_ABOUT_OPEN_SOURCE_TITLE);
		about.setSummary(R.string.SETTINGS_ABOUT_OPEN_SOURCE_SUMMARY);
		about.setOnPreferenceClickListener(item -> {
			startActivity(new Intent(activity, OpenSourceInfoActivity.class));
			return true;
		});
		catAbout.addPreference(about);

		about = new Preference(activity);
		about.setTitle(R.string.SETTINGS_ABOUT_BUILD_VERSION_TITLE);
		// Stays empty if the package lookup fails, so the summary still formats with an empty
		// version.
		String	strVName = "";
		
		try
		{
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			strVName = pInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		String buildVersionSummary = String.format(getString(R.string.SETTINGS_ABOUT_BUILD_VERSION_SUMMARY), strVName);
		about.setSummary(buildVersionSummary);
		about.setOnPreferenceClickListener(item -> {
			m_iBuildVersionClickCount++;

			// Example: taps at 0 s, 1 s and 2 s reach a count of 3 and show the dialog. A tap at 0
			// s and another at 4 s do not, because the reset at 3 s zeroes the count in between.
			if(m_iBuildVersionClickCount >= 3)
			{
				String debugMsg = "Android ID: " + DeviceIdentifier.getDeviceIdentifier(activity);
				debugMsg += "\nPush Registration ID: " + Preferences.getPreference(activity, "RegistrationID", "");
				debugMsg += "\nDB Version: 3";
				debugMsg += "\nSystemversion: " + Build.VERSION.RELEASE;
				debugMsg += "\nServerAPI-Version: " + ChatManager.getINSTANCE().getServerAPIVersion();
				debugMsg += "\nServerVIntern: " + ChatManager.getINSTANCE().getServerVIntern();

				DialogManager.showOKDialog(activity, debugMsg);
				// The same text is also put on the clipboard, so it can be pasted elsewhere.
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(null, debugMsg);
				clipboard.setPrimaryClip(clip);
				m_iBuildVersionClickCount = 0;
			}

			// Cancelling the pending reset restarts the three-second window from this tap.
			if(m_resetTask != null)
			{
				m_handler.removeCallbacks(m_resetTask);
				m_resetTask = null;
			}

			m_resetTask = new ResetClickCount();
			m_handler.postDelayed(m_resetTask, 3000);
			return true;
		});
		catAbout.addPreference(about);

		// Read once when the screen is built, defaulting to true when no value is stored yet.
		boolean sendCrash = Preferences.getPreference(activity, ChatPreferenceFragment.PREF_SEND_CRASHREPORT, true);
		CheckBoxPreference pref = new CheckBoxPreference(activity);
		pref.setTitle(R.string.SETTINGS_CRASHREPORT_TITLE);
		pref.setSummary(R.string.SETTINGS_CRASHREPORT_SUMMARY);
		pref.setDefaultValue(sendCrash);
		pref.setOnPreferenceClickListener(item -> {
			// Saved on every click; unlike the push setting, nothing is sent to a server first.
			Preferences.setPreference(activity, PREF_SEND_CRASHREPORT, pref.isChecked());
			return true;
		});
		catAbout.addPreference(pref);

		return baseScreen;
	}

	/**
	 * Posted three seconds after the latest build-version tap; zeroing the counter ends that tap
	 * sequence.
	 */
	private class ResetClickCount implements Runnable
	{

		@Override
		public void run()
		{
			m_iBuildVersionClickCount = 0;
		}
	}
}
