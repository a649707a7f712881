/*
 * Shows a login page in a WebView, loading the URL passed in the launching intent's login_url
 * extra. JavaScript, cookies and a custom user agent are enabled, and ChromeLoginClient and
 * LoginClient handle page events. Cookies go through CookieSyncManager: syncing starts in onResume
 * and is flushed in onPause. Pressing back returns RESULT_CANCELED to the caller.
 */
package nortalia.cloud.muzzzapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import nortalia.cloud.muzzzapp.R;
import nortalia.cloud.muzzzapp.webkit_login.ChromeLoginClient;
import nortalia.cloud.muzzzapp.webkit_login.LoginClient;

public class LoginActivity extends Activity {

    /**
     * MainActivity checks this code in onActivityResult and reloads its web view only when the
     * result is RESULT_OK.
     */
    public static final int LOGIN_ACTIVITY_REQUEST_CODE = 53532;

    WebView loginWebview;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        try {
            // createInstance must run before the CookieSyncManager.getInstance calls in onResume
            // and onPause; those calls are wrapped in try blocks, so a failure here only prints a
            // stack trace.
            CookieSyncManager.createInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loginWebview = findViewById(R.id.login_webview);

        ChromeLoginClient chromeLoginClient = new ChromeLoginClient(this);
        loginWebview.setWebChromeClient(chromeLoginClient);
        LoginClient loginClient = new LoginClient(this);
        loginWebview.setWebViewClient(loginClient);

        // On Lollipop and later, third-party cookies must be allowed for each WebView; older
        // versions only have the global accept flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(loginWebview, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        WebSettings webSettings = loginWebview.getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
            String userAgent = getString(R.string.user_agent);
            webSettings.setUserAgentString(userAgent);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finishActivity(LOGIN_ACTIVITY_REQUEST_CODE);
        finish();
    }

    private String getLoginUrl() {
        Intent intent = getIntent();
        return intent.getStringExtra("login_url");
    }

    @Override
    protected void onResume() {
        try {
            CookieSyncManager.getInstance().startSync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String deepLinkUrl = getLoginUrl();
        // The page loads only while the web view has no URL, so resuming the activity does not
        // restart a login that is already under way; a missing or empty extra leaves the view
        // blank.
        if (deepLinkUrl != null && !deepLinkUrl.isEmpty() && loginWebview.getUrl() == null)
            loginWebview.loadUrl(deepLinkUrl);

        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
}
