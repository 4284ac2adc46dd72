/*
 * Gates OAID debug output behind a process-wide flag. print turns any object into text with
 * String.valueOf, so a null argument prints as "null".
 */
package com.quanenix.oaid;

import android.util.Log;

/**
 * Log of the OAID classes; silent until enable() is called (DeviceIdentity does so for
 * debuggable apps).
 */
public final class OAIDLog {

    private static final String TAG = "OAID";
    /**
     * The field is volatile so that an enable() on one thread is seen by print() on any other
     * thread.
     */
    private static volatile boolean enabled = false;

    private OAIDLog() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void print(Object log) {
        if (enabled) Log.d(TAG, String.valueOf(log));
    }
}
