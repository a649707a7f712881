/*
 * Ignores the Context; each event becomes one log line and, unlike Firebase, is never uploaded.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which no registry here serves. It records each event with its
 * parameters to the log under the tag "FirebaseAnalytics", so a run can read what the app reported.
 */
public final class FirebaseAnalytics {
    public static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder builder = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                builder.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, builder.toString());
    }
}
