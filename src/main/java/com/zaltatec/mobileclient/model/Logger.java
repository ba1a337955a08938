/*
 * Gates logcat output behind a static level: error messages print when LEVEL is above 0, and debug
 * messages print when it is above 1.
 */
package com.zaltatec.mobileclient.model;

import android.util.Log;

public class Logger {
    public static int LEVEL = 2;
    public static boolean verbose;

    /**
     * Both flags are computed once, when the class initializes. Assigning LEVEL afterwards leaves
     * them unchanged.
     */
    public static boolean errorEnabled = LEVEL > 0 ? true : false;
    public static boolean debugEnabled = LEVEL > 1 ? true : false;

    public static void debug(String TAG, String msg) {
        if (debugEnabled) {
            Log.d(TAG, msg);
        }
    }

    public static void debug(String TAG, String msg, Throwable e) {
        if (debugEnabled) {
            Log.d(TAG, msg, e);
        }
    }

    public static void error(String TAG, String msg) {
       if (errorEnabled) {
           Log.e(TAG, msg);
       }
    }

    public static void error(String TAG, String msg, Throwable e) {
        if (errorEnabled) {
            Log.e(TAG, msg, e);
        }
    }
}
