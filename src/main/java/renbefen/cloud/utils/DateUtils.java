/*
 * Supplies wall-clock milliseconds, a check that two timestamps are at least 3000 ms apart, and
 * storage of one request timestamp in a private SharedPreferences file, so the value outlives the
 * process. getRequestTimeStamp returns -1 until setRequestTimeStamp has run, and any real current
 * time is far enough from -1 to pass validateTimeStamp.
 */
package renbefen.cloud.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DateUtils {
    private static final long TIMESTAMP_DELAY = 3000L;
    public static final long TIMESTAMP_DEFAULT = -1L;

    private static final String MOBSTER_PREFS_NAME = "MobsterPrefs";
    private static final String MOBSTER_REQUEST_TIMESTAMP = "request_timestamp";

    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * Argument order does not matter. For example, 1000 and 4000 differ by exactly 3000 and pass,
     * while 1000 and 3999 fail.
     */
    public static boolean validateTimeStamp(long timestamp1, long timestamp2) {
        return Math.abs(Math.max(timestamp1, timestamp2) - Math.min(timestamp1, timestamp2)) >= DateUtils.TIMESTAMP_DELAY;
    }

    public static void setRequestTimeStamp(Context context, long timestamp) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(MOBSTER_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

        if (prefsEditor != null) {
            prefsEditor.putLong(MOBSTER_REQUEST_TIMESTAMP, timestamp);
            // apply writes to disk asynchronously, but later reads in the same process see the new
            // value from the in-memory copy.
            prefsEditor.apply();
        }
    }

    public static long getRequestTimeStamp(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(MOBSTER_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(MOBSTER_REQUEST_TIMESTAMP, DateUtils.TIMESTAMP_DEFAULT);
    }
}
