// Stand-in for Fabric's Crashlytics kit: the crash-reporting service is gone, so this one only
// writes what the app reports to logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
