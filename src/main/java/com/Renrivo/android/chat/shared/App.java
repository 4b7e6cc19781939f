package com.renrivo.android.chat.shared;

import android.app.Application;
import android.content.Context;

/**
 * Base application that keeps the application context for callers without a context of their own.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
