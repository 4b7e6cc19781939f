/*
 * Constants for authentication: the account name and type, and two auth-token types, full access
 * and read only, each paired with a readable label.
 */
package com.renrivo.android.david.auth;

public class AccountGeneral {
	/**
	 * Account type string.
	 */
	public static final String ACCOUNT_NAME = "david(r)";
	public static final String ACCOUNT_TYPE = "com.renrivo.android.david";

	/**
	 * Authtoken type string.
	 */
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an david(r) account";

	public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";
	public static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to an david(r) account";
}
