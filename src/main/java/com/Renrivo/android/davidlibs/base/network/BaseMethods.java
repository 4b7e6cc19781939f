/*
 * Operation name strings; BaseConnector passes the info, login and push names into its request
 * models.
 */
package com.renrivo.android.davidlibs.base.network;

public class BaseMethods {
	public static String SERVER_INFO = "SERVER.INFO";
	public static String SERVER_LOGIN = "SERVER.LOGIN";
	public static String SERVER_PUSH = "SERVER.PUSH";
	public static String USER_IMAGE = "User.Image";
}
