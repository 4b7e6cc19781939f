/*
 * Notified by BaseConnector.checkAPIVersion whenever the current API version is below the one a
 * call requires.
 */
package com.renrivo.android.davidlibs.base.network.interfaces;

public interface IAPIVersionFailed {
	void onApiVersionFailed();
}
