package com.Renrivo.android.deviceidentifier;

public final class R {
	
  private R() { }
	
}
