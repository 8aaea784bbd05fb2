// Stand-in for the gcssloop logger library (not served by any registry): writes through android.util.Log.
package com.gcssloop.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
