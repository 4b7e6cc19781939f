/*
 * Carries a result value together with a code and message; ok is true exactly when the code is
 * zero.
 */
package com.renrivo.android.versioncheck.models;

public class ReturnObject<T>
{
	public final boolean ok;

	private final Integer nCode;

	private final String strMessage;

	private final T returnObject;

	public ReturnObject(T returnObject)
	{
		this.returnObject = returnObject;
		nCode = 0;
		strMessage = "";
		ok = true;
	}

	public ReturnObject(Integer nCode, String strMessage, T returnObject)
	{
		super();
		this.nCode = nCode;
		this.strMessage = strMessage;
		this.returnObject = returnObject;

		// Unboxes nCode, so a null code throws NullPointerException here; any nonzero code, such
		// as 104005, marks failure.
		ok = (nCode == 0);
	}

	/**
	 * Hole die Rückgabe
	 */
	public Integer getCode()
	{
		return nCode;
	}

	public String getMessage()
	{
		return strMessage;
	}

	public T getObject()
	{
		return returnObject;
	}

	public int getBaseCode()
	{
		return ReturnCodes.base(nCode);
	}

	public String getFullMessage()
	{
		return "Fehler " + getCode() + ": " + getMessage();
	}
}
