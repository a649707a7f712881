/*
 * Sets its layout and has NotificationHelper start the notification service. It then posts
 * finish() to the main looper, so the screen closes after SPLASH_DURATION without blocking the UI
 * thread.
 */
package nortalia.cloud.muzzzapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import nortalia.cloud.muzzzapp.R;
import nortalia.cloud.muzzzapp.notifications.NotificationHelper;

/**
 * Covers the main screen at start, sets the daily notification alarm, then closes itself.
 */
public class SplashActivity extends Activity {
    /**
     * In milliseconds, so finish() runs 1.5 seconds after onCreate.
     */
    private static final long SPLASH_DURATION = 1500L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Runs on every onCreate, so a recreated splash starts the service again.
        new NotificationHelper(this).startNotificationService();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_DURATION);
    }
}
