/*
 * Forwards debug, info and error messages to Android's log, all under the single tag Logc.
 */
package com.calsalio.xml.protocol.utils;

import android.util.Log;

public class Logc {

    private static final String TAG = "Logc";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
