/*
 * Extends the base authentication callbacks with outcomes for an untrusted certificate, an
 * incompatible server API version and cancellation.
 */
package com.renrivo.android.david.auth.interaces;

public interface IAuthenticationCallback extends IBaseAuthenticationCallback {
	void onCertificateUntrusted();

	void onServerAPIVersionIncompatible();

	void onAuthorizationCanceled();
}
