package com.renrivo.android.chatapp.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renrivo.android.chatapp.util.Preferences;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogcatLog;
import com.renrivo.utilities.logger.LogstashLog;
import com.renrivo.utilities.logger.LogstashSettings;

import java.io.File;
import java.util.UUID;

public class LogManager {

	private static final String TAG = LogManager.class.getName();

	private static LogManager INSTANCE;

	private static LogstashSettings.Builder builder;
	private static UUID logstashLoggerUid = null;
	private static String identifier = "-";

	public static LogManager getINSTANCE(Activity activity) {
		if (INSTANCE == null) {
			INSTANCE = new LogManager(activity);
		}

		return INSTANCE;
	}

	private LogManager(Activity activity) {
		setLoggerInstance(activity);
	}

	/**
	 * Detaches all loggers first so repeated calls do not stack duplicates. Returns null if the
	 * temp-file path cannot be built. If building fails, it returns whatever builder was stored
	 * before.
	 */
	public static LogstashSettings.Builder setLoggerInstance(Activity activity) {

		Log.detachAll();

		File logTempFile = null;
		try {
			logTempFile = new File(activity.getApplicationContext().getCacheDir() + "/" + activity.getApplicationContext().getPackageName() + "/LogTemp");
		} catch (Exception e) {
			e.printStackTrace();
			android.util.Log.e(TAG, "LogeTemp failed", e);
			return null;
		}

		String versionName = getVersionName(activity.getApplicationContext());

		try {
			// The min level DEBUG set here is overridden by the later setMinLogLevel(INFO).
			builder = new LogstashSettings.Builder()
					// set app name
					.setAppName("log_api_davidChatAndroid")
					// set team name
					.setTeamName("apps")
					// set max buffer time
					.setMaxBufferTime(5 * 60)
					// set disable internal log
					.setDisableInitLog(true)
					// set file buffer tag
					.setFileBuffer(true)
					// set operating os version tag
					.setOperatingSystemVersion()
					// set file buffer location
					.setFileBufferLocation(logTempFile)
					// set identifier tag
					.setIdentifier(identifier)
					// set the min log level
					.setMinLogLevel(android.util.Log.DEBUG)
					// set the app version
					.setAppVersion(versionName);

			// set server uri
			builder.setServerUri(Preferences.getPreference(activity, "LOGSTASH_URL", "https://logs.example"));
			builder.setPassword("YOUR_LOGSTASH_PASSWORD");
			// raise the min log level
			builder.setMinLogLevel(android.util.Log.INFO);
			// attach local logcat logger to see the logs in logcat
			Log.attach(new LogcatLog().withoutLevelCheck());

			// attach a logstash logger with builder configuration
			logstashLoggerUid = Log.attach(new LogstashLog(builder.build()));
		} catch (Exception e) {
			Log.d(TAG, e);
		}

		return builder;
	}
	
	/**
	 * The parameter shadows the static field, and LogManager.identifier is the stored value.
	 * setLoggerInstance must have run first; otherwise builder is null and the exception is only
	 * logged.
	 */
	public static void setLogIdentifier(String identifier) {
		try {
			identifier = identifier == null ? "-" : identifier;

			if (LogManager.identifier.equals(identifier))
				return;

			LogManager.identifier = identifier;

			builder.setIdentifier(identifier);

			// detachAll also removes the logcat logger, so both loggers are attached again.
			Log.detachAll();

			Log.attach(new LogcatLog().withoutLevelCheck());

			logstashLoggerUid = Log.attach(new LogstashLog(builder.build()));

		} catch (Exception e) {
			Log.e(TAG, e);
		}
	}
	
	private static String getVersionName(Context context) {
		// Returned when the package cannot be found.
		String versionName = "0.0.0";
		PackageInfo packageInfo;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}
}
