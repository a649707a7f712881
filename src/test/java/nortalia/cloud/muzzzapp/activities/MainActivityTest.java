/*
 * Drives MainActivity and the screens it opens through Robolectric against the test server: the
 * splash and its daily alarm, fetching and storing the remote config, loading the site, the reload
 * button, back handling, the update flow from dialog to permission to saved package, and the
 * inline and interstitial banners. Tests share the server, BASE and the waiting and lookup helpers
 * from StandInTest. Most first build the activity fully and then wait until the web view's last
 * loaded URL is the site, because the config fetch that decides that URL finishes asynchronously.
 */
package nortalia.cloud.muzzzapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import nortalia.cloud.muzzzapp.App;
import nortalia.cloud.muzzzapp.R;
import nortalia.cloud.muzzzapp.notifications.AlarmReciever;
import nortalia.cloud.muzzzapp.updates.DownloadListener;
import nortalia.cloud.muzzzapp.updates.UpdateManager;
import renbefen.cloud.abstractions.AbstractBanner;
import renbefen.cloud.activities.IntersitialActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;
import testsupport.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {

    /**
     * setup() runs create, start, resume and visible, so the resume-time config fetch has already
     * begun when this returns.
     */
    private MainActivity startMainScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /**
     * The address the test server's config sends the main web view to; tests compare it with the
     * web view's last loaded URL.
     */
    private static String siteUrl() {
        return BASE + "/site/";
    }

    @Test
    public void splashCoversTheMainScreenSetsTheDailyAlarmAndCloses() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity activity = startMainScreen();
        assertNotNull(webView(activity));
        assertNotNull(activity.findViewById(R.id.inline_banner));
        // MainActivity starts the splash itself. Robolectric only records started activities, so
        // the recorded intent is replayed here to build the splash.
        Intent splashIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        AlarmManager alarmManager = (AlarmManager) splash.getSystemService(Context.ALARM_SERVICE);
        // Scheduling happens while the splash is set up. The alarm must repeat once a day and its
        // pending intent must target AlarmReciever.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReciever.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertFalse(splash.isFinishing());
        // The splash closes only after a delay: it is still open before, and finishing once two
        // seconds of main-looper time have run.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void resumeFetchesTheConfigStoresItAndLoadsTheSite() {
        MainActivity activity = startMainScreen();
        // The config arrives from a background request, so the stored copy is read only after the
        // site URL has loaded.
        waitFor(() -> siteUrl().equals(lastUrl(webView(activity))));
        String stored = activity.getSharedPreferences(activity.getString(R.string.app_prefences_key), Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.app_config_key), null);
        // The stored text is the raw config, and it names the injected script under BASE.
        assertTrue(stored.contains(BASE + "/inject.js"));
        assertTrue(events().stream().anyMatch(e -> e.startsWith("config_url_load_succesful")));
    }

    @Test
    public void failedConfigFetchShowsUnknownError() throws Exception {
        // With the server stopped the config request fails. The finally block starts a new server
        // and puts it back in the shared field, so the tests that follow still have one.
        StandInServer.stop();
        try {
            MainActivity activity = startMainScreen();
            TextView errorText = activity.findViewById(R.id.error_text_view);
            waitFor(() -> errorText.getVisibility() == View.VISIBLE);
            assertEquals("UNKNOWN ERROR", errorText.getText().toString());
            assertTrue(events().stream().anyMatch(e -> e.startsWith("config_url_load_failed")));
        } finally {
            server = StandInServer.start();
        }
    }

    @Test
    public void reloadButtonSpinsAndReloadsTheSiteFromTheStoredConfig() {
        MainActivity activity = startMainScreen();
        WebView webView = webView(activity);
        waitFor(() -> siteUrl().equals(lastUrl(webView)));
        // A blank page is loaded first, so the check below proves that the click reloads the site
        // and does not just leave the old URL in place.
        webView.loadUrl("about:blank");
        View reloadButton = activity.findViewById(R.id.reload_button);
        reloadButton.performClick();
        // No wait is needed: the click sets the spin animation and loads the site from the stored
        // config before it returns.
        assertNotNull(reloadButton.getAnimation());
        assertEquals(siteUrl(), lastUrl(webView));
    }

    @Test
    public void backKeyStepsBackInTheSiteElseLeaves() {
        MainActivity activity = startMainScreen();
        WebView webView = webView(activity);
        // With history available, back steps the page back once and keeps the activity. Without
        // history, back falls through and finishes it.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateAsksForStorageThenDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        MainActivity activity = startMainScreen();
        waitFor(() -> siteUrl().equals(lastUrl(webView(activity))));
        // The update prompt comes up only after the site has loaded, so one more second of
        // main-looper time is run before the dialog is looked up.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the dialog asks for storage permission with request code 101. Robolectric does
        // not answer permission requests, so the grant is delivered below by hand with the same
        // code.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the download the activity finishes and hands the package to the installer. Other
        // started activities, such as the splash, are skipped until an ACTION_VIEW intent turns
        // up.
        waitFor(activity::isFinishing);
        Intent install = shadowOf(application).getNextStartedActivity();
        while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) {
            install = shadowOf(application).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is kept in the app's own storage, where no other app can replace it.
        File apk = new File(application.getCacheDir(), "muzzzapp.apk");
        // The served update file is read from disk to compare its contents with the saved package.
        String update = new String(Files.readAllBytes(new File("stubs/data/www/update.apk").toPath()));
        assertEquals(update, new String(Files.readAllBytes(apk.toPath())));

        // An error answer is no package: the download fails and the one saved stays as it was.
        AtomicReference<String> outcome = new AtomicReference<>();
        new UpdateManager(application).downloadUpdate(BASE + "/no-such.apk", new DownloadListener() {
            @Override
            public void onDownloadSuccesful() {
                outcome.set("done");
            }

            @Override
            public void onDownloadFailed() {
                outcome.set("failed");
            }
        });
        // The outcome is held in an AtomicReference so that a callback from another thread is seen
        // by the test thread, which waits until it is set.
        waitFor(() -> outcome.get() != null);
        assertEquals("failed", outcome.get());
        assertEquals(update, new String(Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void bannersAreLoadedShownWhenLoadedAndReportedToAnalytics() {
        // The demo app is registered before the activity is built, so the banners created during
        // its startup find the registration in place.
        registerDemoApp(RuntimeEnvironment.getApplication());
        MainActivity activity = startMainScreen();
        // Show counts are read as a baseline before the banners complete, so the waits below
        // detect one new show per banner whatever earlier tests sent.
        int inlineShows = server.count("show:YOUR_INLINE_BANNER_ID");
        int interstitialShows = server.count("show:YOUR_INTERSTITIAL_BANNER_ID");

        WebView inlineWeb = (WebView) ((ViewGroup) activity.findViewById(R.id.inline_banner)).getChildAt(0);
        // field reads the interstitial's private inner banner by name. Its first child is the
        // banner's web view.
        AbstractBanner interstitial = field(activity.intersitialBanner, "banner");
        WebView interstitialWeb = (WebView) interstitial.getChildAt(0);
        for (WebView banner : new WebView[]{inlineWeb, interstitialWeb}) {
            waitFor(() -> (BASE + "/banner.html").equals(lastUrl(banner)));
            // Loading the mobster: ready and complete URLs acts as the banner page reporting that
            // it is ready and then done, in that order.
            navigate(banner, "mobster://ready");
            navigate(banner, "mobster://complete");
        }
        // A completed interstitial shows at once and starts IntersitialActivity. Earlier started
        // intents, such as the splash, are skipped while searching for it.
        assertTrue(activity.intersitialBanner.isShown());
        Intent shown = shadowOf(activity).getNextStartedActivity();
        while (shown != null && !IntersitialActivity.class.getName().equals(shown.getComponent().getClassName())) {
            shown = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(shown);
        waitFor(() -> server.count("show:YOUR_INTERSTITIAL_BANNER_ID") > interstitialShows);
        waitFor(() -> server.count("show:YOUR_INLINE_BANNER_ID") > inlineShows);
        for (String event : new String[]{"inline_show",
                "intersitial_loading_succesful", "intersitial_show"}) {
            assertTrue(event, events().stream().anyMatch(e -> e.startsWith(event + " ")));
        }
        assertTrue(events().stream().anyMatch(e -> e.startsWith("inline_loading_succesful ")
                && e.contains("inline_hash=YOUR_INLINE_BANNER_ID")));
        // The close control is the third child of the banner's second child. The interstitial
        // below uses the same layout.
        ViewGroup inlineClose = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.inline_banner)).getChildAt(1);
        inlineClose.getChildAt(2).performClick();
        assertTrue(events().stream().anyMatch(e -> e.startsWith("inline_user_close_banner ")
                && e.contains("inline_hash=YOUR_INLINE_BANNER_ID")));

        // A host activity is built so the close click has an activity to finish.
        IntersitialActivity host = Robolectric.buildActivity(IntersitialActivity.class).setup().get();
        ViewGroup closeButton = (ViewGroup) interstitial.getChildAt(1);
        closeButton.getChildAt(2).performClick();
        assertTrue(host.isFinishing());
        assertTrue(events().stream().anyMatch(e -> e.startsWith("intersit_user_close_banner ")));
    }
}
