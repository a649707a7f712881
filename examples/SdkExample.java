/*
 * Drives the SDK end to end in a Robolectric test. It registers the app, sends user data, sets and
 * reads back consent, loads and answers the consent form, then loads, shows and closes a flex
 * banner. The SDK's network work does not finish inside the calls, so after each step the test
 * polls with waitFor until the test server has recorded the request or a listener has filled its
 * holder. Listener results land in one-element arrays because anonymous classes can only capture
 * effectively final locals. The form's and banner's pages are driven with navigate on WebViews
 * taken from their private fields.
 */
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import renbefen.cloud.FlexBanner;
import renbefen.cloud.Mobster;
import renbefen.cloud.abstractions.AbstractFlexBanner;
import renbefen.cloud.consent.ConsentForm;
import renbefen.cloud.consent.ConsentFormListener;
import renbefen.cloud.consent.ConsentManager;
import renbefen.cloud.consent.ConsentStatusListener;
import renbefen.cloud.listeners.BannerActionListener;
import renbefen.cloud.listeners.BannerLoadingListener;
import renbefen.cloud.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.StandInTest;

/**
 * The Mobster SDK used as an app uses it, against the stand-in ad service (stubs/). Robolectric's
 * WebView runs no script, so the example plays the pages' part: it says mobster://ready and
 * mobster://complete for the consent form and the banner page, and picks a choice in the form.
 * Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample extends StandInTest {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Registration must come first. CancellablePostRequest.createRequestUrl throws when no app
        // identifier is set, and every post is encrypted with the secret key set here.
        Mobster.registerApp(activity).setAppIdentifier("demo-app").setSecretKey("DemoSecretKey16!").init();
        Mobster.setSdkMode(Mobster.DEBUG);
        System.out.println("Registered " + Mobster.getAppIdentifier());
        // This is the same hashed id the SDK puts under "uid" in its posts, so the server lookups
        // below can key on it.
        String uid = DeviceUtils.getHashedId(activity);

        Mobster.newUserData(activity).setAge(30).setSex(Mobster.UserDataSender.MALE).setCity("Lviv")
                .setInterests("Jazz", "Rock").send();
        // The send does not complete before send() returns, so the test polls until the server
        // holds the user record before printing it.
        waitFor(() -> server.user(uid) != null);
        System.out.println("User data stored by the service: " + server.user(uid));

        ConsentManager consent = ConsentManager.getInstance(activity);
        consent.setUserConsentStatus("demo-app", ConsentManager.PERSONALIZED);
        // Waits until the server holds the publisher-side consent record before asking for the
        // status back.
        waitFor(() -> server.consent(uid, "publisher") != null);
        // Integer.MIN_VALUE marks that no callback has run yet. The failure path writes 0 so the
        // wait below still ends.
        final int[] status = {Integer.MIN_VALUE};
        consent.requestUserConsent("demo-app", new ConsentStatusListener() {
            @Override
            public void onUserConsentStatusUpdate(int value) {
                status[0] = value;
            }

            @Override
            public void onUserConsentStatusUpdateFailed(String error) {
                System.out.println("Consent status failed: " + error);
                status[0] = 0;
            }
        });
        waitFor(() -> status[0] != Integer.MIN_VALUE);
        System.out.println("Consent status from the service: " + status[0]);

        // The flag is read only in the print below, after the page signals have been sent.
        final boolean[] formLoaded = {false};
        ConsentForm form = new ConsentForm.Builder(activity, "demo-app").withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                formLoaded[0] = true;
            }

            @Override
            public void onConsentFormError(String message) {
                System.out.println("Consent form: " + message);
            }
        }).build();
        form.load();
        // Takes the form's WebView from its "webView" field so the test can wait on and drive its
        // page.
        WebView formPage = field(form, "webView");
        // Waits until the form's view has requested form.html, so the signals below go to the
        // form's page and not an earlier one.
        waitFor(() -> (BASE + "/form.html").equals(lastUrl(formPage)));
        navigate(formPage, "mobster://ready");
        navigate(formPage, "mobster://complete");
        // Called after the complete signal, so the form has finished loading when it is shown.
        form.show();
        System.out.println("Consent form loaded=" + formLoaded[0] + " showing=" + form.isShowing());
        // Sends the form's choice as the page would. The wait below ends once the SDK has
        // confirmed it to the server as the user's consent.
        navigate(formPage, "mobster://set?status=-1");
        waitFor(() -> server.consent(uid, "user") != null);
        System.out.println("User chose " + consent.getSessionConsentStasus() + ", confirmed to the service: "
                + server.consent(uid, "user") + "; form showing=" + form.isShowing());

        FlexBanner flex = new FlexBanner(activity);
        final String[] loading = {null};
        flex.addBannerLoadingListener(new BannerLoadingListener() {
            @Override
            public void onLoadingSuccesful() {
                loading[0] = "loaded";
            }

            @Override
            public void onLoadingFailed() {
                loading[0] = "failed";
            }
        });
        flex.addBannerActionListener(new BannerActionListener() {
            @Override
            public void onBannerLeftApplication() {
                System.out.println("Flex banner: user left the app");
            }

            @Override
            public void onBannerClick() {
                System.out.println("Flex banner: clicked");
            }

            @Override
            public void onBannerClose() {
                System.out.println("Flex banner: closed");
            }
        });
        flex.loadBanner("demo-flex");
        AbstractFlexBanner banner = field(flex, "banner");
        // Child 0 of the banner view is its page. Clicking child 2 of child 1, further down, is
        // what leads to the close report awaited after it.
        WebView bannerPage = (WebView) banner.getChildAt(0);
        waitFor(() -> (BASE + "/banner.html").equals(lastUrl(bannerPage)));
        navigate(bannerPage, "mobster://ready");
        System.out.println("Banner page got: " + lastUrl(bannerPage));
        navigate(bannerPage, "mobster://complete");
        System.out.println("Flex banner " + loading[0]);
        flex.show();
        // The server counts show confirmations under "show:demo-flex". The wait makes sure the
        // confirmation has arrived before it is printed.
        waitFor(() -> server.count("show:demo-flex") > 0);
        System.out.println("Flex banner shown=" + flex.isShown() + ", shows confirmed to the service: "
                + server.count("show:demo-flex"));
        ((ViewGroup) banner.getChildAt(1)).getChildAt(2).performClick();
        waitFor(() -> server.count("close:demo-flex") > 0);
        System.out.println("Flex banner closed: shown=" + flex.isShown() + ", closes reported to the service: "
                + server.count("close:demo-flex"));
    }
}
