package com.renrivo.android.chatapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renrivo.android.chatapp";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.255";
    public static final int VERSION_CODE = 1255;
}
