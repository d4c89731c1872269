/*
 * Keeps the application context in a static field from app start, so singletons such as Discovery
 * and the broadcaster can reach it without an Activity.
 */
package com.valnovia.gracedigitalsdk;

import android.app.Application;
import android.content.Context;

public class StreamControlApp extends Application {
    private static Context _appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        _appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return _appContext;
    }

    public static boolean isTabletMode() {
        // Uses the smallest screen width, so rotating the device does not change the answer; 600dp
        // and up counts as tablet.
        return _appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
