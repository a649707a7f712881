/*
 * Checks the application's first-run handling under Robolectric. After the runner's own startup
 * the first-run flag is stored as false, the SDK holds its identifier, debug mode and personalized
 * consent, and the install is reported. Clearing the preferences makes the next onCreate act as a
 * first run, with an app_install event and one more install request. A further onCreate with the
 * flag set sends nothing.
 */
package nortalia.cloud.muzzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import renbefen.cloud.Mobster;
import renbefen.cloud.consent.ConsentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testsupport.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends StandInTest {

    @Test
    public void onlyTheFirstRunLogsAndReportsTheInstall() {
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences preferences = app.getSharedPreferences(app.getString(R.string.app_prefences_key), Context.MODE_PRIVATE);
        assertFalse(preferences.getBoolean("isFirstRun", true));
        assertEquals("YOUR_APP_IDENTIFIER", Mobster.getAppIdentifier());
        assertEquals(Mobster.DEBUG, Mobster.getSdkMode());
        assertEquals(ConsentManager.PERSONALIZED, ConsentManager.getInstance(app).getSessionConsentStasus());

        // The install report from the runner's startup is awaited first, so it is already in the
        // baseline count read below and is not mistaken for the one under test.
        waitFor(() -> logged("nortalia.cloud.muzzzapp", "Install reported: 200"));
        preferences.edit().clear().commit();
        ShadowLog.clear();
        int installs = server.count("install");
        app.onCreate();
        assertTrue(events().stream().anyMatch(
                e -> e.startsWith("app_install ") && e.contains("install_url=" + BASE + "/install")));
        waitFor(() -> logged("nortalia.cloud.muzzzapp", "Install reported: 200"));
        assertEquals(installs + 1, server.count("install"));

        ShadowLog.clear();
        app.onCreate();
        assertTrue(events().isEmpty());
        assertEquals(installs + 1, server.count("install"));
    }
}
