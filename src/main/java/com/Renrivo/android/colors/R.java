package com.Renrivo.android.colors;

public final class R {
	
	  private R() {
		  
	  }
	  
	  /**
	   * Color resource IDs.
	   */
	  public static final class color {
		  
		  private color() {
			  
		  }
		  
		  public static final int nameFallback = 2131099758;

		  public static final int nameA = 2131099752;

		  public static final int nameB = 2131099753;

		  public static final int nameC = 2131099754;

		  public static final int nameD = 2131099755;

		  public static final int nameE = 2131099756;

		  public static final int nameF = 2131099757;

		  public static final int nameG = 2131099759;

		  public static final int nameH = 2131099787;

		  public static final int nameI = 2131099788;

		  public static final int nameJ = 2131099789;

		  public static final int nameK = 2131099790;

		  public static final int nameL = 2131099791;

		  public static final int nameM = 2131099792;

		  public static final int nameN = 2131099793;

		  public static final int nameO = 2131099794;

		  public static final int nameP = 2131099795;

		  public static final int nameQ = 2131099796;

		  public static final int nameR = 2131099797;

		  public static final int nameS = 2131099798;

		  public static final int nameT = 2131099799;

		  public static final int nameU = 2131099800;

		  public static final int nameV = 2131099801;

		  public static final int nameW = 2131099802;

		  public static final int nameX = 2131099803;

		  public static final int nameY = 2131099804;

		  public static final int nameZ = 2131099805;
		  	
	  }
	  
}
