/*
 * Scope names; serverLogin sends the scope it is given in a one-element list.
 */
package com.renrivo.android.davidlibs.base.network;

public class BaseScopes {
	public static final String SCOPE_CHAT = "CHAT";
}
