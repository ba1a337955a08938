/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics). That package
 * is not served by the registry, and the real one only hands events to the Google Play services
 * app. This one keeps the calls the app makes and writes each of them to android.util.Log.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static volatile FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalytics();
                }
            }
        }
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "setCurrentScreen " + screenName + " (" + screenClassOverride + ")");
    }

    /**
     * Names and params are not checked here; the real logEvent drops events with invalid or
     * reserved names.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + (params != null ? " " + params : ""));
    }
}
