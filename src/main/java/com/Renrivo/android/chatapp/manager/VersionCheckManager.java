/*
 * Starts a version check for the current account's server through the Versioncheck library. It
 * passes the app's version-check name, the server's site ID and the server's internal version as
 * extra info. The second method also sends the push registration ID saved in preferences.
 */
package com.renrivo.android.chatapp.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.util.Preferences;
import com.renrivo.android.davidlibs.base.network.models.Server;
import com.renrivo.android.versioncheck.Versioncheck;

import java.util.HashMap;

public class VersionCheckManager
{
	/**
	 * Bound to the activity given to the constructor.
	 */
	private Versioncheck	m_versionCheck;

	// -------------------------------------------------------------------
	// #CONSTRUCTOR
	// -------------------------------------------------------------------

	public VersionCheckManager(Activity _activity)
	{
		m_versionCheck = new Versioncheck(_activity);
	}

	// -------------------------------------------------------------------
	// #METHODS
	// -------------------------------------------------------------------

	// VERSION CHECK
	public void versionCheck()
	{
		Server server = ChatManager.getINSTANCE().getAccountServer();
		// Without an account server nothing is checked, and the caller gets no signal.
		if (null != server)
		{
			HashMap<String, String> additionalInfos = new HashMap<String, String>();
			// The internal version is turned into text by concatenation and sent under the
			// "WebboxVI" key.
			additionalInfos.put("WebboxVI", "" + server.getVIntern());
			m_versionCheck.checkVersion(ChatApp.getContext(), ChatApp.getContext().getString(R.string.app_name_versioncheck), server.getSiteID(), true, null, additionalInfos);
		}
	}

	// VERSION CHECK AND SET PUSH UPDATE REGISTRATION ID
	public boolean versionCheckUpdatePushRegistrationID()
	{
		String registrationID = Preferences.getPreference(ChatApp.getContext(), "RegistrationID", null);
		Server server = ChatManager.getINSTANCE().getAccountServer();

		// Skips the check when no registration ID is saved or there is no server. The boolean only
		// says whether a check was started, not what it found.
		if (!TextUtils.isEmpty(registrationID) && null != server)
		{
			HashMap<String, String> additionalInfos = new HashMap<String, String>();
			additionalInfos.put("WebboxVI", "" + server.getVIntern());
			m_versionCheck.checkVersion(ChatApp.getContext(), ChatApp.getContext().getString(R.string.app_name_versioncheck), server.getSiteID(), true, registrationID, additionalInfos);

			return true;
		}

		return false;
	}
}
