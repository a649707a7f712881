package renbefen.cloud.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import renbefen.cloud.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest extends StandInTest {
    private Activity activity;
    private ConsentManager manager;
    private String uid;
    private final List<String> heard = new ArrayList<>();
    private final ConsentStatusListener statusListener = new ConsentStatusListener() {
        @Override
        public void onUserConsentStatusUpdate(int status) {
            heard.add("status " + status);
        }

        @Override
        public void onUserConsentStatusUpdateFailed(String error) {
            heard.add("failed");
        }
    };

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        registerDemoApp(activity);
        manager = ConsentManager.getInstance(activity);
        // The hashed device id is the key under which the server stores this device's consent
        // records.
        uid = DeviceUtils.getHashedId(activity);
    }

    @Test
    public void publisherStatusIsSentAndTheUsersStatusFetched() {
        manager.setUserConsentStatus(APP_ID, ConsentManager.AD_FREE);
        // The publisher status is posted in the background; the wait ends once the server holds
        // AD_FREE under this uid.
        waitFor(() -> Integer.valueOf(ConsentManager.AD_FREE).equals(server.consent(uid, "publisher")));

        // The test expects exactly one status update, with value 2, and no failure.
        manager.requestUserConsent(APP_ID, statusListener);
        waitFor(() -> !heard.isEmpty());
        assertEquals("[status 2]", heard.toString());

        heard.clear();
        // An app id the server doesn't know ends in the failure callback alone, with no status
        // update.
        manager.requestUserConsent("unknown-app", statusListener);
        waitFor(() -> !heard.isEmpty());
        assertEquals("[failed]", heard.toString());
    }

    @Test
    public void formLoadsShowsAndTheUsersChoiceIsStoredAndConfirmed() {
        ConsentForm form = new ConsentForm.Builder(activity, APP_ID).withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                heard.add("loaded");
            }

            @Override
            public void onConsentFormOpened() {
                heard.add("opened");
            }

            @Override
            public void onConsentFormClosed(int status) {
                heard.add("closed " + status);
            }

            @Override
            public void onConsentFormError(String message) {
                heard.add(message);
            }
        }).build();
        // Showing before load reports the error through onConsentFormError and opens nothing.
        form.show();
        assertEquals("[Consent is not ready to display]", heard.toString());

        heard.clear();
        form.load();
        // The form's private webView is read reflectively so the test can watch its loads and play
        // its page.
        WebView web = field(form, "webView");
        waitFor(() -> (BASE + "/form.html").equals(lastUrl(web)));
        // Answering ready makes the form push its data into the page as a javascript: URL whose
        // JSON includes lang "en".
        navigate(web, "mobster://ready");
        assertTrue(lastUrl(web).startsWith("javascript:Mobster.setFormData({") && lastUrl(web).contains("\"lang\":\"en\""));
        navigate(web, "mobster://complete");
        // Only after both ready and complete does heard hold loaded, and nothing else.
        assertEquals("[loaded]", heard.toString());

        form.show();
        assertTrue(form.isShowing());
        assertEquals("[loaded, opened]", heard.toString());
        // The choice -1 closes the form with status -1. The session status becomes
        // NON_PERSONALIZED, -1 is stored under user_status in MobsterPrefs, and the user's consent
        // is posted to the server.
        navigate(web, "mobster://set?status=-1");
        assertFalse(form.isShowing());
        assertEquals("[loaded, opened, closed -1]", heard.toString());
        assertEquals(ConsentManager.NON_PERSONALIZED, manager.getSessionConsentStasus());
        assertEquals(-1, activity.getSharedPreferences("MobsterPrefs", Context.MODE_PRIVATE).getInt("user_status", 0));
        waitFor(() -> Integer.valueOf(ConsentManager.NON_PERSONALIZED).equals(server.consent(uid, "user")));

        heard.clear();
        // Once tagged as under the age of consent, show reports an error and the form stays
        // closed, even though it loaded.
        manager.setTagForUnderAgeOfConsent(true);
        form.show();
        assertFalse(form.isShowing());
        assertEquals("[Error: tagged for under age of consent]", heard.toString());
    }
}
