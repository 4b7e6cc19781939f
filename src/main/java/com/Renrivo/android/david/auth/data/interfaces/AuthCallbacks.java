/*
 * Callback contract for an authentication attempt: one method reports success with the account
 * name, password, token, user id and server object, and the others each report a single failure or
 * server-probe outcome.
 */
package com.renrivo.android.david.auth.data.interfaces;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;

public interface AuthCallbacks {
	void onAuthenticationSucceed(String accountName, String password, String authToken, String userId, String serverObject);

	void onAuthenticationFailed(BaseResponseCode responseCode);

	void onServerNotReached(String url);

	void onSSLUntrusted(boolean isUntrusted);

	void onNoInternetConnection();

	void onSSLAvailable(int port);

	void onServerAvailable();
}
