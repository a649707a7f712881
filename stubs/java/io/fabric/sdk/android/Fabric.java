/*
 * Kits are only counted, never started; each further call wraps the handler again, so crashes are
 * logged twice.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric, the crash-reporting service's host, which no registry here serves. with()
 * turns crash reporting on: an uncaught exception is written to the log before the default
 * handler runs. Nothing is sent anywhere.
 */
public final class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "Crash in " + thread.getName(), e);
                if (next != null) next.uncaughtException(thread, e);
            }
        });
        Log.i(TAG, "Crash reporting on: " + kits.length + " kit(s)");
    }
}
