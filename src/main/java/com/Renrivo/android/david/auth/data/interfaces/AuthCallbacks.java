package com.renrivo.android.david.auth.data.interfaces;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;

public interface AuthCallbacks {
	void onAuthenticationSucceed(String accessKey, String userID, String userName, String firstName, String lastName);

	void onAuthenticationFailed(BaseResponseCode responseCode);

	void onServerNotReached(String url);

	void onSSLUntrusted(boolean isUntrusted);

	void onNoInternetConnection();

	void onSSLAvailable(int serverError);

	void onServerAvailable();
}
