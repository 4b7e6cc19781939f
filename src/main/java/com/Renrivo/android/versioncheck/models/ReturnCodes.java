/*
 * Defines shared integer result codes, grouped by area, where OK is zero and each error code is a
 * group number times a common offset. Callers add a small detail number to a group code to mark
 * the exact failure site, and base() strips that detail to recover the group.
 */
package com.renrivo.android.versioncheck.models;

/**
 * this class contains some constants, that are shared all
 * over the project.
 */
public class ReturnCodes
{
	/**
	 * Multiplier for every error code; it leaves the values 0 to 999 above each group code free
	 * for detail numbers.
	 */
	static public final int RETURN_CODES_OFFSET			= 1000;
	/*******************  RETURN CODES *************************************/
	static public final int OK									= 0;
	/* Class Exct*/
	static public final int CONVERSION_EXCEPTION  			= RETURN_CODES_OFFSET*103;
	static public final int EMPTY_FILE			  			= RETURN_CODES_OFFSET*102;
	static public final int NULL_POINTER_EXCEPTION 			= RETURN_CODES_OFFSET*101; 
	static public final int NULL_VALUE			   			= RETURN_CODES_OFFSET*104; 
	static public final int STOP_APPLICATION		   		= RETURN_CODES_OFFSET*105; 
	static public final int VALUE_NOT_ALLOWED	  	 		= RETURN_CODES_OFFSET*106;
	/* XML */
	static public final int XML_COULD_NOT_PARSE				= RETURN_CODES_OFFSET*111; 
	static public final int XML_TAG_NOT_FOUND				= RETURN_CODES_OFFSET*112; 
	/*Network*/
	static public final int NET_NO_INTERNET_CONNECTION 		= RETURN_CODES_OFFSET*121; 
	static public final int NET_NOT_AN_HTTP_CONNECTION    	= RETURN_CODES_OFFSET*122;
	static public final int NET_COULD_NOT_CONNECT   		= RETURN_CODES_OFFSET*123;
	static public final int NET_FILE_NOT_FOUND_404  		= RETURN_CODES_OFFSET*124;
	static public final int NET_CLIENT_PROTOCOL_EX			= RETURN_CODES_OFFSET*125;
	/*  DB */
	static public final int DB_SQL_EXCEPTION				= RETURN_CODES_OFFSET*131;
	static public final int DB_NOT_OPEN					  	= RETURN_CODES_OFFSET*132;
	static public final int DB_ACCESS					  	= RETURN_CODES_OFFSET*133;
	static public final int DB_NO_SUCH_VALUE				= RETURN_CODES_OFFSET*134;
	/* IO */
	static public final int IO_EXCEPTION					= RETURN_CODES_OFFSET*141;
	static public final int IO_SDCARD_NO_WRITE				= RETURN_CODES_OFFSET*142;
	static public final int IO_SDCARD_NO_READ		   		= RETURN_CODES_OFFSET*143;
	/* Unknown */
	static public final int UNKNOWN_ERR						= RETURN_CODES_OFFSET*666;
	
	/**
	 * Integer division drops the detail part: 104005 / 1000 = 104, times 1000 gives 104000, which
	 * is NULL_VALUE; OK stays 0.
	 */
	static public int base(int nCode)
	{
		return (nCode / RETURN_CODES_OFFSET) * RETURN_CODES_OFFSET;
	}
}
