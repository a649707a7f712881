/*
 * Runs the SDK's InlineBanner, IntersitialBanner and FlexBanner inside a plain Robolectric
 * activity registered as the demo app, and counts show and close reports on the server against a
 * baseline read before each step. The listeners record everything into one ordered list, so a test
 * can assert the exact sequence of loaded, failed, click, left and close. completePage and
 * clickClose rely on the banner view's layout: child 0 is the web view, and the third child of
 * child 1 is the close control.
 */
package renbefen.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import renbefen.cloud.abstractions.AbstractBanner;
import renbefen.cloud.abstractions.AbstractFlexBanner;
import renbefen.cloud.activities.IntersitialActivity;
import renbefen.cloud.activities.NavigatorActivity;
import renbefen.cloud.listeners.BannerActionListener;
import renbefen.cloud.listeners.BannerLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import testsupport.StandInTest;

/**
 * The SDK's banners in an app's activity, against the stand-in ad service. The test plays the
 * banner page's part: it says mobster://ready and mobster://complete.
 */
@RunWith(RobolectricTestRunner.class)
public class BannersTest extends StandInTest {
    /**
     * Banner ids the test server knows. FLEX is not a fullscreen banner, so the interstitial
     * rejects it.
     */
    private static final String INLINE = "YOUR_INLINE_BANNER_ID";
    private static final String FULLSCREEN = "YOUR_INTERSTITIAL_BANNER_ID";
    private static final String FLEX = "demo-flex";

    private Activity activity;
    /**
     * Everything the listeners hear, in order. Tests compare its toString with the expected
     * sequence.
     */
    private final List<String> heard = new ArrayList<>();

    private final BannerActionListener actions = new BannerActionListener() {
        @Override
        public void onBannerLeftApplication() {
            heard.add("left");
        }

        @Override
        public void onBannerClick() {
            heard.add("click");
        }

        @Override
        public void onBannerClose() {
            heard.add("close");
        }
    };

    /**
     * onLoaded runs after "loaded" is recorded, so passing banner::show makes a banner show itself
     * as soon as it loads. Passing null only records.
     */
    private BannerLoadingListener loading(Runnable onLoaded) {
        return new BannerLoadingListener() {
            @Override
            public void onLoadingSuccesful() {
                heard.add("loaded");
                if (onLoaded != null) onLoaded.run();
            }

            @Override
            public void onLoadingFailed() {
                heard.add("failed");
            }
        };
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        registerDemoApp(activity);
    }

    /** Waits for the banner page to load, then plays the page: ready, then complete. */
    private static WebView completePage(AbstractBanner banner, String title) {
        WebView web = (WebView) banner.getChildAt(0);
        waitFor(() -> (BASE + "/banner.html").equals(lastUrl(web)));
        navigate(web, "mobster://ready");
        // After ready, the SDK loads a javascript: URL that passes the banner data, and that data
        // must carry the expected title.
        assertTrue(lastUrl(web), lastUrl(web).startsWith("javascript:Mobster.setBannerData({") && lastUrl(web).contains(title));
        navigate(web, "mobster://complete");
        return web;
    }

    /**
     * The close control is the third child of the banner's second child.
     */
    private static void clickClose(AbstractBanner banner) {
        ((ViewGroup) banner.getChildAt(1)).getChildAt(2).performClick();
    }

    private InlineBanner showInline() {
        InlineBanner banner = new InlineBanner(activity);
        // The -1 and -2 are the match-parent and wrap-content layout constants: full width, height
        // of the content.
        activity.setContentView(banner, new ViewGroup.LayoutParams(-1, -2));
        // The banner is shown from its own loading listener, so show is never called here before
        // the load succeeds.
        banner.addBannerLoadingListener(loading(banner::show));
        banner.addBannerActionListener(actions);
        banner.loadBanner(INLINE);
        completePage(banner, "New releases");
        return banner;
    }

    @Test
    public void inlineBannerShowsConfirmsReloadsOnItsTimerAndCloses() throws Exception {
        int shows = server.count("show:" + INLINE);
        InlineBanner banner = showInline();
        assertTrue(banner.isShown());
        // Each show is reported once, so the count must be exactly one above the baseline.
        waitFor(() -> server.count("show:" + INLINE) == shows + 1);
        WebSettings settings = ((WebView) banner.getChildAt(0)).getSettings();
        // The banner web view refuses mixed http content on an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        // Thirty seconds of main-looper time fire the inline reload timer. The reload request
        // carries reload_data of the banner id followed by :0, and a new page with a different
        // title loads.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        WebView web = completePage(banner, "Top 100");
        assertEquals(INLINE + ":0", server.lastRequest("/v4/banner/reload").getString("reload_data"));
        assertTrue(banner.isShown());
        waitFor(() -> server.count("show:" + INLINE) == shows + 2);

        // The close control has its image set.
        assertNotNull(((ImageView) ((ViewGroup) banner.getChildAt(1)).getChildAt(2)).getDrawable());
        clickClose(banner);
        assertFalse(banner.isShown());
        assertEquals(View.GONE, web.getVisibility());
        // Only loaded and close were heard: the reload and the second show raise no further
        // loading events.
        assertEquals("[loaded, close]", heard.toString());

        // After close, another timer period must send no reload and no show. An empty task is run
        // through the banner's executor so that any request the timer queued has finished before
        // the check.
        JSONObject lastReload = server.lastRequest("/v4/banner/reload");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        ExecutorService requests = field(banner, "executorService");
        requests.submit(() -> { }).get();
        assertSame(lastReload, server.lastRequest("/v4/banner/reload"));
        assertEquals(shows + 2, server.count("show:" + INLINE));
        assertFalse(banner.isShown());

        // Idle, the banner keeps no request thread alive, so discarded banners leave none behind.
        Thread worker = requests.submit(Thread::currentThread).get();
        waitFor(() -> !worker.isAlive());
    }

    @Test
    public void openCloseOpensTheLinkInTheBrowserAndReloadsInPlace() throws Exception {
        String link = "https://music.example/new";
        // A browser activity is registered for the link so that the SDK can resolve one and aim
        // the intent at its package.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        browser.activityInfo.name = "com.android.chrome.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);

        InlineBanner banner = showInline();
        // open_close carries the link to open and an rlink. The banner opens the link in the
        // resolved browser, reports click then left, and reloads in place.
        navigate((WebView) banner.getChildAt(0), "mobster://open_close?link=" + Uri.encode(link) + "&rlink=next");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(link, opened.getDataString());
        assertEquals("com.android.chrome", opened.getPackage());
        assertEquals("[loaded, click, left]", heard.toString());

        completePage(banner, "Top 100");
        assertTrue(banner.isShown());
        assertEquals(INLINE + ":0", server.lastRequest("/v4/banner/reload").getString("reload_data"));
    }

    @Test
    public void interstitialTakesFullScreenBannersOnlyShowsInItsActivityAndCloses() throws Exception {
        IntersitialBanner interstitial = new IntersitialBanner(activity);
        interstitial.addBannerLoadingListener(loading(null));
        interstitial.addBannerActionListener(actions);
        // FLEX is not fullscreen, so the load fails and the SDK logs that a fullscreen hash is
        // needed.
        interstitial.loadBanner(FLEX);
        waitFor(() -> heard.contains("failed"));
        assertTrue(logged("Mobster SDK", "Please provide fullscreen banner hash"));

        int closes = server.count("close:" + FULLSCREEN);
        interstitial.loadBanner(FULLSCREEN);
        // The interstitial wraps an inner AbstractBanner, read by field name so the test can play
        // its page.
        AbstractBanner banner = field(interstitial, "banner");
        completePage(banner, "Concert tickets");
        assertTrue(interstitial.isLoaded());
        interstitial.show();
        assertTrue(interstitial.isShown());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntersitialActivity.class.getName(), started.getComponent().getClassName());

        // The host is built from the started intent, and its content's first child is the very
        // banner view.
        ActivityController<IntersitialActivity> hostController = Robolectric.buildActivity(IntersitialActivity.class, started).setup();
        IntersitialActivity host = hostController.get();
        assertEquals(banner, ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0));
        clickClose(banner);
        assertTrue(host.isFinishing());
        assertFalse(interstitial.isShown());
        assertTrue(heard.contains("close"));
        waitFor(() -> server.count("close:" + FULLSCREEN) == closes + 1);
        // The first host is taken through to destroy before the banner is loaded and shown a
        // second time.
        hostController.pause().stop().destroy();

        interstitial.loadBanner(FULLSCREEN);
        completePage(banner, "Concert tickets");
        interstitial.show();
        // hide finishes the host showing the banner, here one built without the started intent.
        IntersitialActivity again = Robolectric.buildActivity(IntersitialActivity.class).setup().get();
        interstitial.hide();
        assertTrue(again.isFinishing());
        assertFalse(interstitial.isShown());
    }

    @Test
    public void interstitialFromTheApplicationOpensInANewTaskAndItsOpenCloseIsReportedClosed() throws Exception {
        // An application context has no activity to start from, so the SDK must add
        // FLAG_ACTIVITY_NEW_TASK to the host intent.
        IntersitialBanner interstitial = new IntersitialBanner(activity.getApplicationContext());
        interstitial.loadBanner(FULLSCREEN);
        AbstractBanner banner = field(interstitial, "banner");
        WebView web = completePage(banner, "Concert tickets");
        interstitial.show();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(IntersitialActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The banner opens its link and closes: back from the link, the close is sent to the service.
        int closes = server.count("close:" + FULLSCREEN);
        ActivityController<IntersitialActivity> host = Robolectric.buildActivity(IntersitialActivity.class, started).setup();
        navigate(web, "mobster://open_close?link=" + Uri.encode("https://tickets.example/"));
        // Pause, stop and restart act as the user going to the link and coming back. On the
        // restart the host finishes.
        host.pause().stop().restart();
        assertTrue(host.get().isFinishing());
        waitFor(() -> server.count("close:" + FULLSCREEN) == closes + 1);
    }

    @Test
    public void flexBannerShowsInAPopupAtItsGravityAndClosesAndDisposes() throws Exception {
        FlexBanner flex = new FlexBanner(activity);
        flex.addBannerLoadingListener(loading(null));
        flex.addBannerActionListener(actions);
        // Showing before any load leaves the banner hidden.
        flex.show();
        assertFalse(flex.isShown());
        // An id the server does not know fails the load.
        flex.loadBanner("unknown-banner");
        waitFor(() -> heard.contains("failed"));

        flex.loadBanner(FLEX);
        AbstractFlexBanner banner = field(flex, "banner");
        completePage(banner, "Headphones sale");
        assertTrue(flex.isLoaded());
        int shows = server.count("show:" + FLEX);
        int closes = server.count("close:" + FLEX);
        flex.show();
        assertTrue(flex.isShown());
        PopupWindow popup = field(flex, "popupWindow");
        // The popup's root window is placed at the bottom gravity.
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity);
        waitFor(() -> server.count("show:" + FLEX) == shows + 1);

        clickClose(banner);
        assertFalse(flex.isShown());
        assertEquals("[failed, loaded, close]", heard.toString());
        waitFor(() -> server.count("close:" + FLEX) == closes + 1);

        // dispose on the inner banner reports one more close and leaves the flex banner unloaded.
        banner.dispose();
        waitFor(() -> server.count("close:" + FLEX) == closes + 2);
        assertFalse(flex.isLoaded());
    }

    @Test
    public void linkToOpenInAWebViewOpensTheNavigator() throws Exception {
        FlexBanner flex = new FlexBanner(activity);
        flex.addBannerActionListener(actions);
        flex.loadBanner(FLEX);
        AbstractFlexBanner banner = field(flex, "banner");
        WebView web = completePage(banner, "Headphones sale");
        // Unlike open_close, open reports only a click and opens the link in NavigatorActivity.
        navigate(web, "mobster://open?link=" + Uri.encode("https://shop.example/headphones"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("[click]", heard.toString());

        NavigatorActivity navigator = Robolectric.buildActivity(NavigatorActivity.class, started).setup().get();
        WebView page = navigator.findViewById(R.id.web_view);
        assertEquals("https://shop.example/headphones", lastUrl(page));
        // Entries are pushed into the shadow history so the back and forward buttons have
        // somewhere to go.
        shadowOf(page).pushEntryToHistory("https://shop.example/headphones");
        shadowOf(page).pushEntryToHistory("https://shop.example/cart");
        navigator.findViewById(R.id.go_back).performClick();
        assertEquals("https://shop.example/headphones", page.copyBackForwardList().getCurrentItem().getUrl());
        navigator.findViewById(R.id.go_forward).performClick();
        assertEquals("https://shop.example/cart", page.copyBackForwardList().getCurrentItem().getUrl());

        String fallback = "https://shop.example/app";
        // An intent: URL is taken over. With nothing registered for it, its browser_fallback_url
        // is loaded in the page instead, while ordinary https links load in place.
        assertTrue(navigate(page, "intent://scan/#Intent;scheme=shop;package=example.shop;S.browser_fallback_url="
                + Uri.encode(fallback) + ";end"));
        assertEquals(fallback, lastUrl(page));
        assertFalse(navigate(page, "https://shop.example/cart"));

        navigator.findViewById(R.id.close_webview).performClick();
        assertTrue(navigator.isFinishing());
        // A NavigatorActivity started without a link finishes at once.
        assertTrue(Robolectric.buildActivity(NavigatorActivity.class).setup().get().isFinishing());
    }
}
