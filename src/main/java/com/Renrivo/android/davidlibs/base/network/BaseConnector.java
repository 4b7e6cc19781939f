/*
 * Client for the base server calls (server info, login, push registration and user image), built
 * on the request helpers inherited from NetworkInterface. The login and push calls first pass
 * checkAPIVersion against the version set through setCurrentAPIVersion. That version starts at the
 * first release, so these calls return null and fire the API-version-failed callback until a
 * caller raises it to APRIL_15. Login makes two requests on one saved HTTP client: a challenge,
 * whose access key is then sent with the credentials. The saved client is dropped afterwards.
 */
package com.renrivo.android.davidlibs.base.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.renrivo.android.davidlibs.base.R;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;
import com.renrivo.android.davidlibs.base.network.interfaces.NetworkInterface;
import com.renrivo.android.davidlibs.base.network.models.request.ServerInfoRequest;
import com.renrivo.android.davidlibs.base.network.models.request.ServerLoginChallengeRequest;
import com.renrivo.android.davidlibs.base.network.models.request.ServerLoginRequest;
import com.renrivo.android.davidlibs.base.network.models.request.ServerPushRequest;
import com.renrivo.android.davidlibs.base.network.models.request.UserImageRequest;
import com.renrivo.android.davidlibs.base.network.models.response.ServerInfoResponse;
import com.renrivo.android.davidlibs.base.network.models.response.ServerLoginChallengeResponse;
import com.renrivo.android.davidlibs.base.network.models.response.ServerLoginResponse;
import com.renrivo.android.davidlibs.base.network.models.response.ServerPushResponse;
import com.renrivo.utilities.logger.Log;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class BaseConnector extends NetworkInterface {

	private APIVersions m_currentAPIVersion = APIVersions.FIRST_RELEASE_MARCH_15;
	/**
	 * Read from the application manifest meta-data in the constructor. It stays null when the
	 * package info or its meta-data is missing, and is then passed as null into the login request.
	 */
	private String APPID;
	private int currentVIntern;

	public BaseConnector(Context context, IAPIVersionFailed apiVersionFailedCallback) {
		super(context, apiVersionFailedCallback);

		ApplicationInfo appInfo = null;
		// Lookup failures are logged and swallowed, so construction goes on with APPID unset.
		try {
			appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("metadata", "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (appInfo != null && appInfo.metaData != null) {
			APPID = appInfo.metaData.getString(context.getString(R.string.meta_data_appID));
		}
	}

	public void setCurrentAPIVersion(APIVersions version) {
		m_currentAPIVersion = version;
	}

	public void setCurrentVIntern(int currentVIntern) {
		this.currentVIntern = currentVIntern;
	}

	public ServerInfoResponse getServerInfo() {
		// STANDARD_TIMEOUT is 120000 ms, two minutes.
		return getServerInfo(STANDARD_TIMEOUT);
	}

	public ServerInfoResponse getServerInfo(int timeout) {
		ServerInfoResponse serverInfoResponse = null;

		// build request objects with given data.
		ServerInfoRequest serverInfoRequest = new ServerInfoRequest(BaseMethods.SERVER_INFO);
		// request and store response objects after wards.
		System.out.println("req start: " + new Timestamp(System.currentTimeMillis()).toString());
		// Null comes back on a transport or parse failure; when there is no network an instance
		// carrying NO_INTERNET_AVAILABLE comes back instead.
		serverInfoResponse = sendRequest(serverInfoRequest, ServerInfoResponse.class, timeout);
		System.out.println("req end: " + new Timestamp(System.currentTimeMillis()).toString());
		return serverInfoResponse;
	}

	public ServerLoginResponse serverLogin(String userName, String pw, String uniqueId, String scope) {
		ServerLoginResponse response = null;
		// Below APRIL_15 nothing is sent and null is returned; checkAPIVersion has already
		// notified the callback.
		if (checkAPIVersion(APIVersions.APRIL_15)) {
			// The single scope is wrapped in a list, and the same list goes into both the
			// challenge and the login request.
			ArrayList<String> scopes = new ArrayList<>();
			scopes.add(scope);

			ServerLoginChallengeRequest challengeRequest = new ServerLoginChallengeRequest(BaseMethods.SERVER_LOGIN,
					scopes);
			ServerLoginChallengeResponse challengeResponse = sendRequest(challengeRequest,
					ServerLoginChallengeResponse.class);

			// A null challenge means no reply could be obtained or parsed, so the login step is
			// skipped. A non-null challenge is used without checking it for an error code.
			if (challengeResponse != null) {
				ServerLoginRequest loginRequest = new ServerLoginRequest(BaseMethods.SERVER_LOGIN, APPID, userName,
						challengeResponse.getAccessKey(), pw, uniqueId, scopes);

				response = sendRequest(loginRequest, ServerLoginResponse.class);
			}
			// Both login steps are flagged isLogin, which lets an untrusted-mode client built for
			// the challenge be reused for the login. Clearing it here makes the next request build
			// a fresh client.
			clearSavedHTTPClient();
		}
		return response;
	}

	public ServerPushResponse serverPush(String accessToken, boolean isPushAllowed, String deviceName, String deviceToken) {
		// Returns null below APRIL_15.
		if (checkAPIVersion(APIVersions.APRIL_15)) {
			ServerPushRequest serverPushRequest = new ServerPushRequest(BaseMethods.SERVER_PUSH,
					accessToken, isPushAllowed, deviceName, deviceToken);
			return sendRequest(serverPushRequest, ServerPushResponse.class);
		}
		return null;
	}

	/**
	 * Goes through the raw sendRequest overload, so the body comes back as an unread stream rather
	 * than parsed JSON. The caller has to close that stream to release the response. Null when the
	 * request failed.
	 */
	public InputStream getUserImage(String accessToken, String userId, int size) {
		UserImageRequest request = new UserImageRequest(accessToken, userId, size);
		Response response = null;
		try {
			response = sendRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		InputStream in = null;
		if (response != null) {
			ResponseBody body = response.body();
			// Throws NullPointerException if the response carries no body.
			Objects.requireNonNull(body);
			in = body.byteStream();
		}
		return in;
	}

	/**
	 * True when the current version is at or above the requested one by ordinal; for example,
	 * current APRIL_15 (1) against FIRST_RELEASE_MARCH_15 (0) passes. A null on either side fails.
	 * Each failing check fires onApiVersionFailed once if a callback was given.
	 */
	protected boolean checkAPIVersion(APIVersions versionToCheck) {
		boolean result = false;
		if (m_currentAPIVersion != null && versionToCheck != null) {
			result = m_currentAPIVersion.ordinal() >= versionToCheck.ordinal();
		}

		if (!result && getApiFailedCallback() != null) {
			getApiFailedCallback().onApiVersionFailed();
		}
		return result;
	}
}
