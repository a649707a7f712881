/*
 * Sets up crash reporting and the Mobster SDK each time the application process starts. On the
 * first launch only, it logs an app_install event with the current time and the URL from
 * InjectedConfig.getInstallUrl, calls notifyAboutInstall, and then clears a first-run flag in
 * private preferences. Last, it records a personalized consent status with ConsentManager.
 */
package nortalia.cloud.muzzzapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import renbefen.cloud.Mobster;
import renbefen.cloud.consent.ConsentManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import nortalia.cloud.muzzzapp.configs.InjectedConfig;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;

public class App extends Application {

    /**
     * Request code that MainActivity compares in onActivityResult to send file chooser results to
     * the web view's pending upload callback.
     */
    public static final int FILE_CHOOSER_INTENT_CODE = 123;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Mobster.registerApp(this)
                .setAppIdentifier("YOUR_APP_IDENTIFIER")
                .setSecretKey("YOUR_SECRET_KEY")
                .init();
        Mobster.setSdkMode(Mobster.DEBUG);
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_prefences_key), Context.MODE_PRIVATE);
        // The default is true when the key is absent, so a fresh install takes this branch; the
        // flag is written false only after the event is logged and notifyAboutInstall returns.
        boolean isFirstRun = preferences.getBoolean("isFirstRun", true);
        if (isFirstRun) {
            Bundle bundle = new Bundle();
            // Both puts share one try, so if getInstallUrl throws, the event is still logged with
            // only the time field.
            try {
                bundle.putString("time", Calendar.getInstance().getTime().toString());
                bundle.putString("install_url", InjectedConfig.getInstallUrl(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            FirebaseAnalytics.getInstance(this).logEvent("app_install", bundle);
            InjectedConfig.getInstance(this).notifyAboutInstall();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isFirstRun", false);
            editor.apply();
        }
        ConsentManager consentManager = ConsentManager.getInstance(this);
        consentManager.setUserConsentStatus("YOUR_APP_IDENTIFIER", ConsentManager.PERSONALIZED);
    }
}
