/*
 * Checks every WebView resource request and navigation against rules from ConfigManager. Resource
 * loads on a bad path or domain get an empty response, one exact image URL is served from the
 * bundled horizontal_logo.png asset, and everything else loads normally. Navigations to blocked
 * URLs are dropped, and those outside the configured source prefix go to LoginActivity with the
 * URL under "login_url", started for a result on the hosting Activity. The string overloads and
 * the API 21 request overloads feed the same handlers, so behaviour matches on every version.
 */
package nortalia.cloud.muzzzapp.webkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nortalia.cloud.muzzzapp.activities.LoginActivity;
import nortalia.cloud.muzzzapp.configs.ConfigManager;

class CustomWebClient extends WebViewClient {
    private Context context;

    CustomWebClient(Context context) {
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return handleWebViewRequest(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return handleWebViewRequest(view, url);
    }

    private WebResourceResponse handleWebViewRequest(WebView view, String url) {
        Log.d("Requested URL", url);

        if(ConfigManager.getInstance(null).isBadPath(url))
        {
            // An empty response blocks the resource; returning null instead would let the WebView
            // fetch it normally.
            return new WebResourceResponse(null, "UTF-8", null);
        }

        if(ConfigManager.getInstance(null).isBadDomain(url))
        {
            return new WebResourceResponse(null, "UTF-8", null);
        }

        // Exact string match; if the asset cannot be opened, control falls through to the normal
        // load.
        if(url.equals("http://muzofon.com/storage/branding_images/5YAt0qZdtZWrPriK9r0v25c3q3fSmtITOazWLXtS.png"))
        {
            try {
                return new WebResourceResponse("image/png", "UTF-8", context.getAssets().open("horizontal_logo.png"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The base implementation returns null, so the WebView loads the resource itself.
        return super.shouldInterceptRequest(view, url);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleWebViewUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleWebViewUrlLoading(view, url);
    }

    private boolean handleWebViewUrlLoading(WebView view, String url) {
        Log.d("Loaded URL", url);

        if(ConfigManager.getInstance(null).isBadPath(url))
        {
            // Returning true cancels the navigation, so a blocked link does nothing when tapped.
            return true;
        }

        if(ConfigManager.getInstance(null).isBadDomain(url))
        {
            return true;
        }

        // A plain prefix test on the URL string: anything not starting with the source goes to
        // LoginActivity while the WebView stays on its current page.
        if(!url.startsWith(ConfigManager.getInstance(null).getSource()))
        {
            Intent intent = new Intent(context, LoginActivity.class).putExtra("login_url", url);
            ((Activity) context).startActivityForResult(intent, LoginActivity.LOGIN_ACTIVITY_REQUEST_CODE);
            return true;
        }

        // The base returns false, letting the WebView load the URL itself.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
