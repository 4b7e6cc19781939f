package com.renrivo.android.versioncheck.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils
{
	/**
	 * The versionCode of the app's package, or 0 when the package cannot be found.
	 */
	public static int getVersionCode(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return 0;
		}
	}
}
