/*
 * onCloseWindow runs when the page closes its window. The login activity then finishes with
 * RESULT_OK, so its caller sees a completed login.
 */
package nortalia.cloud.muzzzapp.webkit_login;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Ends the login when the login page closes its own window.
 */
public class ChromeLoginClient extends WebChromeClient {
    private Activity activity;

    public ChromeLoginClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCloseWindow(WebView window) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
