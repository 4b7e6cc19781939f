/*
 * Maps each VersionNames constant, keyed by its ordinal, to a numeric version number; the one
 * entry maps ordinal 0 to 1071.
 */
package com.renrivo.android.davidlibs.base.network;

import java.util.HashMap;
import java.util.Map;

public class WebboxVersions {
	public enum VersionNames {
		V1071_14_04_2016
	}

	public static Map<Integer, Integer> VersionMap;

	static {
		VersionMap = new HashMap<>();
		VersionMap.put(VersionNames.V1071_14_04_2016.ordinal(), 1071);
	}
}
