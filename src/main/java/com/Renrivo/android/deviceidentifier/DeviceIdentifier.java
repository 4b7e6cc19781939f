package com.Renrivo.android.deviceidentifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A static method to get a unique ID for an android device.
 */
public class DeviceIdentifier {
	/**
	 * An ANDROID_ID equal to this value, compared after lowercasing, is never returned directly;
	 * the lookup falls through to the saved ID.
	 */
	public static final String FUCKED_UP_ANDROID_ID = "9774d56d682e549c";
	
	private static final String TAG =  "DeviceIdentifier";
	private static final String UNIQUE_DEVICE_ID_PREF_NAME = "AWUniqueDeviceIdentifier";
	private static final int PREFERENCES_ACCESS_MODE = Context.MODE_PRIVATE;
	
	/**
	 * Generate a pseudo random value.
	 * @return Returns a random value.
	 */
	public static String getRandomEightByteHexValue(boolean logEnabled) {
		// Long.toHexString gives 1 to 16 lowercase hex digits with no leading zeros, so the length
		// varies; if SHA1PRNG is unavailable the result is empty.
		String returnValue = "";

		if (logEnabled) {
			Log.d(TAG, "--- Entered getRandomValue()");
		}
		try {
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			SecureRandom seedRandom = new SecureRandom();
			// The seed mixes the clock with a value from a second, default generator.
			random.setSeed(System.nanoTime() + seedRandom.nextLong());
			returnValue = Long.toHexString(random.nextLong());
						
		} catch (NoSuchAlgorithmException e) {
			if (logEnabled) {
				Log.e(TAG, "Unexpected exception", e);
			}
		}

		if (returnValue != null) {
			return returnValue;
		} else {
			return "";
		}

	}

	/**
	 * Get the MAC address.
	 * @param context Pass the application's context.
	 * @return Returns the MAC address.
	 */
	public static String getMacAddress(Context context, boolean logEnabled) {
		// Any failure reaching the Wi-Fi service or its connection info gives an empty string, and
		// so does a null address.
		String returnValue;

		if (logEnabled) {
			Log.d(TAG, "--- Entered getMacAddress()");
		}
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			returnValue = wifiInfo.getMacAddress();
		} catch (Exception e) {
			if (logEnabled) {
				Log.e(TAG, "Unexpected exception", e);
			}
			returnValue = "";
		}

		if (returnValue != null) {
			return returnValue;
		} else {
			return "";
		}

	}

	/**
	 * Checks if an string is safe to use as ID.
	 * @param deviceId An ID.
	 * @return Returns true if an ID is safe.
	 */
	private static boolean idIsNotAllNulls(String deviceId, boolean logEnabled) {
		// True only if some byte is not the character '0': "000" gives false, "0a0" true. An empty
		// ID gives false, and a null ID throws inside the try, which also gives false.
		boolean returnValue = false;

		if (logEnabled) {
			Log.d(TAG, "--- Entered idIsNotEmpty()");
		}
		try {
			byte[] bytes = deviceId.getBytes();
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] != '0') {
					returnValue = true;
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Unexpected exception", e);
		}
		return returnValue;
	}

	/**
	 * Get a saved preference.
	 * @param context The application's context.
	 * @param defaultValue If no preference was saved this value is returned.
	 * @return Returns if available the saved preference ID.
	 */
	private static String getPreference(Context context, String defaultValue, boolean logEnabled) {
		String returnValue = defaultValue;

		if (logEnabled) {
			Log.d(TAG, "--- Entered getPreference()");
		}
		try {
			// The preferences file is named after the package, the same file setPreference and
			// removePreference use.
			SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), PREFERENCES_ACCESS_MODE);
			returnValue = preferences.getString(UNIQUE_DEVICE_ID_PREF_NAME, defaultValue);
		} catch (Exception e) {
			if (logEnabled) {
				Log.e(TAG, "Unexpected exception", e);
			}
		}
		return returnValue;
	}

	/**
	 * Write a preference.
	 * @param context The application's context.
	 * @param deviceId The device's ID.
	 */
	private static void setPreference(Context context, String deviceId, boolean logEnabled) {
		if (logEnabled) {
			Log.d(TAG, "--- Entered setPreference()");
		}
		// commit writes synchronously before the ID is handed back. Unlike the other preference
		// helpers, this one does not catch exceptions.
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), PREFERENCES_ACCESS_MODE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(UNIQUE_DEVICE_ID_PREF_NAME, deviceId);
		editor.commit();
	}

	/**
	 * Removes a preference from the app's preferences.
	 * @param context The application's context.
	 * @param key The preference's name.
	 */
	private static void removePreference(Context context, String key, boolean logEnabled) {
		// Empty keys are ignored.
		if (key.compareTo("") == 0) {
			return;
		}
		try {
			SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), PREFERENCES_ACCESS_MODE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(key);
			editor.commit();
		} catch (Exception e) {
			if (logEnabled) {
				Log.e(TAG, "Unexpected exception", e);
			}
		}
	}

	/**
	 * Removes the saved android device ID.
	 * @param context The application's context.
	 */
	public static void removeSavedDeviceIdPreference(Context context, boolean logEnabled) {

		if (logEnabled) {
			Log.d(TAG, "--- Entered removeSavedDeviceIdPreference()");
		}
		removePreference(context, UNIQUE_DEVICE_ID_PREF_NAME, logEnabled);
	}

	/**
	 * Accepts whole bunch of chars but reduces them to 0-9, a-f and A-F (hex values).
	 * @param hexChars Some chars.
	 * @return Returns only 0-9, a-f and A-F (hex values).
	 */
	public static String reduceToHexValues(String hexChars, boolean logEnabled) {
		// A null input is logged and returns an empty string.
		String returnValue = "";

		if (logEnabled) {
			Log.d(TAG, "--- Entered reduceToHexValues()");
		}
		if (hexChars != null) {
			try {
				// Characters are kept in input order, so "AA:bb-12" gives "AAbb12". Non-ASCII
				// characters encode to negative bytes and never match a range.
				byte[] hexBytes = hexChars.getBytes();
				for (int iIndex = 0; iIndex < hexBytes.length; iIndex++) {
					byte currentByte = hexBytes[iIndex];
					if (('0' <= currentByte && currentByte <= '9') || ('a' <= currentByte && currentByte <= 'f')
						|| ('A' <= currentByte && currentByte <= 'F')) {
						byte[] buffer = { currentByte };
						String stringBuffer = new String(buffer);
						returnValue += stringBuffer;
					}
				}
			} catch (Exception e) {
				if (logEnabled) {
					Log.e(TAG, "Unexpected exception", e);
				}
			}
		} else {
			if (logEnabled) {
				Log.e(TAG, "Der uebergebene String war null!");
			}
		}

		return returnValue;
	}

	/**
	 * Get a device's identifier string.
	 * @param context The application's context.
	 * @return Returns the ID, or null if no android ID is available.
	 */
	public static String getDeviceIdentifier(Context context){
		
		return getDeviceIdentifier(context, false);
		
	}

	/**
	 * Get a device's identifier string.
	 * @param context The application's context.
	 * @return Returns the ID, or null if no android ID is available.
	 */
	public static String getDeviceIdentifier(Context context, boolean logEnabled) {
		// Lookup order is a usable ANDROID_ID, then the saved ID, then a MAC-based ID, then a
		// random one. The last two are saved, so later calls return them unchanged until
		// removeSavedDeviceIdPreference.
		Context applicationContext = context.getApplicationContext();
		String hardwareId = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceId;
		if (logEnabled) {
			Log.d(TAG, "--- Entered getDeviceIdentifier()");
		}
		// A null ANDROID_ID returns null at once, without consulting the saved ID.
		if (hardwareId == null) {
			return null;
		} else if (!TextUtils.isEmpty(hardwareId) && idIsNotAllNulls(hardwareId, logEnabled) && !TextUtils.equals(hardwareId.toLowerCase(), FUCKED_UP_ANDROID_ID)) {
			deviceId = hardwareId;
			if (logEnabled) {
				Log.d(TAG, "Used deviceId: " + deviceId);
			}
			return deviceId;
		}
		// "x" marks a missing entry, so a stored value of exactly "x" is treated as absent.
		String savedDeviceId = getPreference(context, "x", logEnabled);
		if (!TextUtils.equals(savedDeviceId, "x")) {
			deviceId = savedDeviceId;
			if (logEnabled) {
				Log.d(TAG, "Used deviceId: " + deviceId);
			}
			return deviceId;
		}
		String deviceMacAddress = getMacAddress(applicationContext, logEnabled);
		if (!TextUtils.isEmpty(deviceMacAddress)) {
			deviceId = deviceMacAddress.toLowerCase();
			deviceId = reduceToHexValues(deviceId, logEnabled);
			// Only 12 to 15 hex digits qualify, not the placeholder "02:00:00:00:00:00" that newer
			// Android versions report for every device. The ID is left-padded to 16 with 'G', which
			// is not a hex digit: "AA:BB:CC:DD:EE:FF" gives "aabbccddeeff", then "GGGGaabbccddeeff".
			if (deviceId.length() >= 12 && deviceId.length() <= 15 && !deviceId.equals("020000000000")) {
				for (int iIndex = deviceId.length(); iIndex < 16; iIndex++) {
					deviceId = "G" + deviceId;
				}
				setPreference(context, deviceId, logEnabled);
				if (logEnabled) {
					Log.d(TAG, "Used deviceId: " + deviceId);
				}
				return deviceId;
			}
		}
		String randomDeviceId = getRandomEightByteHexValue(logEnabled);
		// After lowercasing, the else branch below only has to handle 'a' to 'f'.
		randomDeviceId = randomDeviceId.toLowerCase();
		byte[] bytes = randomDeviceId.getBytes();
		// Map the first hex char outside the hex range: '0'-'9' to 'G'-'P', 'a'-'f' to 'Q'-'V'.
		if ('0' <= bytes[0] && bytes[0] <= '9') {
			bytes[0] = (byte) ('G' + (bytes[0] - '0'));
		} else {
			bytes[0] = (byte) ('Q' + (bytes[0] - 'a'));
		}
		randomDeviceId = new String(bytes);
		setPreference(context, randomDeviceId, logEnabled);
		if (logEnabled) {
			Log.d(TAG, "Used deviceId: " + randomDeviceId);
		}
		return randomDeviceId;
	}
}
