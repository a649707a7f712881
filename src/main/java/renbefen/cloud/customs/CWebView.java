/*
 * Hosts a banner page in a transparent, non-scrolling WebView with JavaScript enabled, and talks
 * to that page in both directions. Native code drives the page by loading javascript: URLs that
 * call functions on a page-side Mobster object. The page signals back by navigating to URLs whose
 * authority names an event, and the inner web client turns those into calls on the registered
 * OnBannerActionListener. The chrome client and the error hooks only log, and only in debug SDK
 * mode.
 */
package renbefen.cloud.customs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import renbefen.cloud.Mobster;
import renbefen.cloud.interfaces.OnBannerActionListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CWebView extends WebView {


    /**
     * Lint checks this at source level only, limiting annotated String values to the three listed
     * constants; the play command is private and not part of the set.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({MOBSTER_DEFAULT, MOBSTER_SET_BANNER_DATA,
            MOBSTER_ANIMATION_PAUSE
    })
    public @interface Command {
    }

    public static final String MOBSTER_DEFAULT = "about:blank";
    /**
     * setBannerData puts its argument in place of %s unchanged, so the argument must already be
     * valid JavaScript, such as a JSON object literal.
     */
    public static final String MOBSTER_SET_BANNER_DATA = "javascript:Mobster.setBannerData(%s)";
    public static final String MOBSTER_ANIMATION_PAUSE = "javascript:Mobster.Animation.Pause()";
    private static final String MOBSTER_ANIMATION_PLAY = "javascript:Mobster.Animation.Play()";

    @SuppressLint("SetJavaScriptEnabled")
    public CWebView(Context context) {
        super(context);
        // The custom clients are installed before anything loads, so event URLs from the very
        // first page are intercepted.
        setWebViewClient(new CustomWebViewClient());
        setWebChromeClient(new CustomWebChromeClient());
        final WebSettings settings = getSettings();
        // Every setting is skipped if the WebView returns no settings object.
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(false);
            settings.setSupportZoom(false);
            settings.setLoadWithOverviewMode(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Lets banner media start playing without a tap.
                settings.setMediaPlaybackRequiresUserGesture(false);
            }
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With MIXED_CONTENT_NEVER_ALLOW, an https page cannot load http subresources.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
        }
        // Uses a hardware layer from KitKat up and a software layer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setLayerType(LAYER_TYPE_HARDWARE, null);
        } else {
            super.setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // A transparent background lets the host layout show through wherever the page paints
        // nothing.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void animationPlay() {
        // Each command is a javascript: URL, so it has an effect only if the current page defines
        // the matching Mobster function.
        loadUrl(MOBSTER_ANIMATION_PLAY);
    }

    public void animationPause() {
        loadUrl(MOBSTER_ANIMATION_PAUSE);
    }

    public void setBannerData(String data) {
        // For example, setBannerData("{\"id\":1}") loads
        // javascript:Mobster.setBannerData({"id":1}).
        loadUrl(String.format(MOBSTER_SET_BANNER_DATA, data));
    }

    public void loadDefault() {
        // Replaces the current banner page with a blank page.
        loadUrl(MOBSTER_DEFAULT);
    }

    /**
     * Receives the events decoded in shouldOverrideUrlLoading; while it is null, event URLs are
     * still consumed but nothing is notified.
     */
    private OnBannerActionListener mListener;

    public void setBannerActionListener(OnBannerActionListener listener) {
        mListener = listener;
    }

    public void removeBannerActionListener() {
        mListener = null;
    }

    private final class CustomWebViewClient extends WebViewClient {
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, "Error request : " + request.toString());
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // A null URL goes straight to the superclass without logging.
            if (url == null) {
                super.onLoadResource(view, url);
                return;
            }
            // Favicon loads skip both the log and the superclass call; shouldInterceptRequest
            // answers these same requests locally.
            if (url.contains("favicon.ico")) {
                return;
            }
            if(Mobster.getSdkMode() == Mobster.DEBUG){
                Log.d(Mobster.TAG, "Resource :" + url);
            }

            super.onLoadResource(view, url);
        }

        @Nullable
        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            if (url == null) {
                return super.shouldInterceptRequest(view, url);
            }
            if (url.contains("favicon.ico")) {
                // Returns a response with no MIME type and no data stream, so the favicon is
                // answered locally and never fetched.
                return new WebResourceResponse(null, "UTF-8", null);
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, "Failed Resource: " + failingUrl);
                Log.d(Mobster.TAG, "Error Message : " + errorCode + "\n" + description);
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This log is written in every SDK mode, not only in debug.
            Log.d(Mobster.TAG, "Banner MSG: '" + url + "'");
            final Uri cUrl = Uri.parse(url);
            if (cUrl == null) {
                return false;
            }
            final String scheme = cUrl.getScheme();
            if (scheme == null) {
                return false;
            }

            final String authority = cUrl.getAuthority();
            if (authority == null) {
                return false;
            }

            String action;
            // The known events return true, so the WebView does not navigate; unknown authorities
            // fall through to false and load normally.
            switch (authority) {
                case "close":
                    if (mListener != null) {
                        mListener.onBannerClose();
                    }
                    return true;
                case "open_close":
                    action = cUrl.getQueryParameter("link");
                    if (mListener != null) {
                        mListener.onBannerOpenLink(action);
                    }
                    action = cUrl.getQueryParameter("rlink");
                    if (mListener != null) {
                        mListener.onBannerOpenClose(action);
                    }
                    return true;
                case "ready":
                    if (mListener != null) {
                        mListener.onBannerReady();
                    }
                    return true;
                case "reload":
                    action = cUrl.getQueryParameter("link");
                    // Unlike open_close, reload and open drop the event when link is missing.
                    if (action != null && mListener != null) {
                        mListener.onBannerReload(action);
                    }
                    return true;
                case "open":
                    action = cUrl.getQueryParameter("link");
                    if (action != null && mListener != null) {
                        mListener.onBannerOpenLink(action);
                    }
                    return true;
                case "complete":
                    if (mListener != null) {
                        mListener.onBannerCompleted();
                    }
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    private final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            if(Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, "Banner view progress : " + newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
