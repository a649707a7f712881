/*
 * Checks each navigation in the login web view. Once one leads to the configured site, the
 * activity finishes with RESULT_OK instead of loading the page.
 */
package nortalia.cloud.muzzzapp.webkit_login;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nortalia.cloud.muzzzapp.configs.ConfigManager;

/**
 * Ends the login when the login web view comes back to the site: RESULT_OK, and the main screen
 * reloads.
 */
public class LoginClient extends WebViewClient {
    private Activity activity;

    public LoginClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ConfigManager configManager = ConfigManager.getInstance(null);
        // Until a config has parsed, no URL matches and every page loads normally. The match is a
        // plain prefix of the source URL.
        if (configManager != null && url.startsWith(configManager.getSource())) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            // Returning true stops the WebView from loading the URL itself.
            return true;
        }
        return false;
    }
}
