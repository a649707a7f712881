/*
 * A WebView inflated from layout that turns on JavaScript and installs the app's own web and
 * chrome clients. Its two getters pass through to the chrome client's pending upload callback and
 * captured image URI.
 */
package nortalia.cloud.muzzzapp.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * The main screen's web view, with the app's own web and chrome clients.
 */
public class CustomWebView extends WebView {
    /**
     * Kept so the getters can reach the chrome client's state.
     */
    private CustomChromeClient chromeClient;

    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new CustomWebClient(context));
        chromeClient = new CustomChromeClient(context);
        setWebChromeClient(chromeClient);
    }

    public ValueCallback<Uri[]> getUploadMessages() {
        return chromeClient.getUploadMessages();
    }

    public Uri getCapturedImageUri() {
        return chromeClient.getCapturedImageURI();
    }
}
