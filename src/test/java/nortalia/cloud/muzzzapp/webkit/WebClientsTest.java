/*
 * After MainActivity has loaded the site, checks the clients it installs. Requests for blocked
 * paths and domains get an empty response and are not navigated to, one branding image is served
 * by the app, and the site's own resources and pages pass through. The chrome client reveals the
 * view and injects the config script at full progress, and it runs the image chooser and hands the
 * pick back to the page. A link that leaves the site opens LoginActivity, whose successful return
 * reloads the site.
 */
package nortalia.cloud.muzzzapp.webkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nortalia.cloud.muzzzapp.App;
import nortalia.cloud.muzzzapp.R;
import nortalia.cloud.muzzzapp.activities.LoginActivity;
import nortalia.cloud.muzzzapp.activities.MainActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import testsupport.StandInTest;

/**
 * The main web view's clients as MainActivity sets them up, with the stand-in's config loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest extends StandInTest {
    /**
     * The site URL that the stored config points the main web view to.
     */
    private static final String SITE = BASE + "/site/";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void loadTheSite() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        waitFor(() -> SITE.equals(lastUrl(webView)));
        // The splash is taken off the queue so later checks of started activities see only what
        // the clients start.
        shadowOf(activity).getNextStartedActivity(); // the splash
    }

    @Test
    public void badPathsAndDomainsGetAnEmptyAnswerAndTheBrandingImageComesFromTheApp() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String url : new String[]{BASE + "/ads/banner.js", "https://cdn.tracker.example/pixel.gif"}) {
            WebResourceResponse response = client.shouldInterceptRequest(webView, url);
            // A blocked URL gets a non-null response with no data, so the web view receives
            // nothing and never fetches it, and navigation to it is taken over and dropped.
            assertNotNull(url, response);
            assertNull(url, response.getData());
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        }
        // This one address is answered by the app with a PNG stream and is not fetched.
        WebResourceResponse logo = client.shouldInterceptRequest(webView,
                "http://muzofon.com/storage/branding_images/5YAt0qZdtZWrPriK9r0v25c3q3fSmtITOazWLXtS.png");
        assertEquals("image/png", logo.getMimeType());
        byte[] png = new byte[4];
        assertEquals(4, logo.getData().read(png));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, png);

        // Null lets the web view fetch site resources itself, and false lets site pages load in
        // place without starting any activity.
        assertNull(client.shouldInterceptRequest(webView, SITE + "style.css"));
        assertFalse(client.shouldOverrideUrlLoading(webView, SITE + "charts.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void finishedPageGetsTheConfigScriptAndTheWebViewShows() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View errorText = activity.findViewById(R.id.error_text_view);
        // The error text is made visible first to show that a finished page hides it again.
        errorText.setVisibility(View.VISIBLE);
        // Below 100 the page is still loading: nothing is injected and the view stays invisible.
        chrome.onProgressChanged(webView, 60);
        assertEquals(SITE, lastUrl(webView));
        assertEquals(View.INVISIBLE, webView.getVisibility());

        chrome.onProgressChanged(webView, 100);
        // At 100 the client loads a javascript: URL that adds a script element pointing at the
        // config's inject.js.
        assertTrue(lastUrl(webView).startsWith("javascript:"));
        assertTrue(lastUrl(webView).contains("s.src = '" + BASE + "/inject.js?'"));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, errorText.getVisibility());
    }

    @Test
    public void fileInputOpensTheImageChooserAndThePickGoesBackToThePage() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;

        // Returning true tells the web view that the client will answer the callback itself.
        assertTrue(chrome.onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(App.FILE_CHOOSER_INTENT_CODE, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/1");
        // A result carrying data is handed back as a one-element array holding that URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked.get());

        // No data back: the photo the camera was asked to take.
        chrome.onShowFileChooser(webView, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(picked.get()[0].toString().matches("file:.*/IMG_\\d+\\.jpg"));

        chrome.onShowFileChooser(webView, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // A cancel answers the callback with null, which replaces the earlier pick.
        assertNull(picked.get());
    }

    @Test
    public void pageLeavingTheSiteOpensLoginAndItsReturnReloadsTheSite() {
        String loginUrl = "https://accounts.example/login?next=muzzzapp";
        // A URL outside the site is taken over by the client and opened in LoginActivity for a
        // result.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, loginUrl));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.LOGIN_ACTIVITY_REQUEST_CODE, started.requestCode);
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());

        // The controller is kept so the login can be paused and resumed below.
        ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class, started.intent).setup();
        LoginActivity login = loginController.get();
        WebView loginWebView = login.findViewById(R.id.login_webview);
        assertEquals(loginUrl, lastUrl(loginWebView));
        // The login web view identifies itself with the app's user_agent string.
        assertEquals(activity.getString(R.string.user_agent), loginWebView.getSettings().getUserAgentString());
        // Pages still on the login host load inside the login web view.
        assertFalse(navigate(loginWebView, "https://accounts.example/consent"));
        // The user steps away (a file picker, another app) and comes back to the page they got to.
        loginWebView.loadUrl("https://accounts.example/consent");
        loginController.pause().resume();
        assertEquals("https://accounts.example/consent", lastUrl(loginWebView));
        assertFalse(login.isFinishing());
        // Navigating back to the site is taken over and ends the login with RESULT_OK.
        assertTrue(navigate(loginWebView, SITE + "?logged_in=1"));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // MainActivity gets the login's result by hand, and RESULT_OK causes exactly one reload.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A login page that closes its own window ends the login the same way; leaving it by the
        // back key does not reload.
        LoginActivity closed = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        WebView closedWebView = closed.findViewById(R.id.login_webview);
        shadowOf(closedWebView).getWebChromeClient().onCloseWindow(closedWebView);
        assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());
        LoginActivity left = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        left.onBackPressed();
        // Delivering the back-key result leaves the reload count at one.
        shadowOf(activity).receiveResult(started.intent, shadowOf(left).getResultCode(), null);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
