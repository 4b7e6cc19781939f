/*
 * Minimal callback pair for a finished authentication and for an account being removed.
 */
package com.renrivo.android.david.auth.interaces;

public interface IBaseAuthenticationCallback {
	void onAuthenticated();

	void onAccountRemoved();
}
