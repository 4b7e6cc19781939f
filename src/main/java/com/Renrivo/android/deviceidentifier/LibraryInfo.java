package com.Renrivo.android.deviceidentifier;

/**
 * Number of the current version of the library.
 *
 */
public class LibraryInfo {
	
	public static final String LIBRARY_VERSION = "1.104";
	public static final String LIBRARY_TYPE = "Release";
	
	/**
	 * With the current constants this gives "1.104 - Release".
	 */
	public static String getLibraryVersionNameAndType(){
		
		return LIBRARY_VERSION + " - " + LIBRARY_TYPE;
		
	}

}
