/*
 * Server API levels in ascending order; BaseConnector.checkAPIVersion compares them by ordinal.
 */
package com.renrivo.android.davidlibs.base.network;

public enum APIVersions {
	FIRST_RELEASE_MARCH_15, APRIL_15
}
