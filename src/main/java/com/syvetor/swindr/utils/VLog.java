/*
 * Writes warning logs under one fixed tag, formatting the message with String.format first.
 */
package com.syvetor.swindr.utils;

import android.util.Log;

public class VLog {

    private static final String TAG = "Swindr";

    public static void w(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }
}
