/*
 * Stand-in for the sign-in SDK's log switch, which the SDK's own library supplies in a game: it
 * turns the stand-in's own Log.d lines on and off.
 */
package com.dorsarix.fusion.auth;

import android.util.Log;

public final class DorsarixFusionLog {
    private static final String TAG = "DorsarixFusion";
    private static volatile boolean logEnable;

    private DorsarixFusionLog() {
    }

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    static void d(String message) {
        if (logEnable) {
            Log.d(TAG, message);
        }
    }
}
