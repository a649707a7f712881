package renbefen.cloud.consent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import renbefen.cloud.Mobster;
import renbefen.cloud.utils.Views;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressLint("SetJavaScriptEnabled")
public class ConsentForm {
    private Context context;
    private Dialog dialog;
    private ConsentFormListener listener;
    private String appID;
    private ConsentFormStatus loadStatus;
    private ConsentFormData data;
    private WebView webView;

    private PopupWindow popupWindow;

    /**
     * A listener with only empty methods replaces a missing one, so callbacks can be called
     * without null checks.
     */
    private ConsentForm(Builder builder) {
        if (builder.listener == null) {
            listener = new ConsentFormListener() {
            };
        } else {
            listener = builder.listener;
        }
        this.context = builder.context;
        this.appID = builder.appId;

        loadStatus = ConsentFormStatus.NOT_READY;
        webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(Mobster.getSdkMode() == Mobster.DEBUG) Log.d(Mobster.TAG, "Consent form progress : " + newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a main-frame failure resets the form to NOT_READY; errors on sub-resources
                // still reach the listener but leave the status as it is.
                if (request.isForMainFrame()) loadStatus = ConsentFormStatus.NOT_READY;
                listener.onConsentFormError(error.toString());
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Favicon requests get a local response with no data instead of going to the
                // network.
                if(url.contains("favicon")) return new WebResourceResponse(null, "UTF-8", null);
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(Mobster.getSdkMode() == Mobster.DEBUG) Log.d(Mobster.TAG, "Consent form request: " + url);
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    String scheme = uri.getScheme();
                    // Only mobster-scheme URLs are handled here. Any mobster URL returns true,
                    // even with an unknown authority, so the WebView never navigates to it; all
                    // other URLs return false and load normally.
                    if (scheme != null && scheme.equals("mobster")) {
                        String authority = uri.getAuthority();
                        if (authority != null) {
                            switch (authority) {
                                case "ready":
                                    // data is set by load()'s success callback before the page is
                                    // loaded, so it is present when the page reports ready.
                                    // formData goes in unchanged, e.g. {"a":1} becomes
                                    // javascript:Mobster.setFormData({"a":1}).
                                    view.loadUrl(String.format("javascript:Mobster.setFormData(%s)", data.formData));
                                    return true;
                                case "complete":
                                    loadStatus = ConsentFormStatus.LOADED;
                                    listener.onConsentFormLoaded();
                                    return true;
                                case "set":
                                    try {
                                        int status = Integer.parseInt(uri.getQueryParameter("status"));
                                        ConsentData.setUserStatus(context, status);
                                        ConsentManager manager = ConsentManager.getInstance(context);
                                        manager.setSessionConsentStatus(status);
                                        manager.confirmUserConsentStatus(Mobster.getAppIdentifier(), status);
                                        if(Mobster.getSdkMode() == Mobster.DEBUG) Log.d(Mobster.TAG, "Setted status : " + status);
                                    }catch (Exception e){
                                        if(Mobster.getSdkMode() == Mobster.DEBUG) Log.d(Mobster.TAG, getClass().getSimpleName(), e);
                                    }
                                    popupWindow.dismiss();
                                    // The status is read back from preferences, so after a failed
                                    // parse it is the previously stored value, or 0 if none was
                                    // stored.
                                    listener.onConsentFormClosed(ConsentData.getUserStatus(context));
                                    return true;
                                case "open":
                                    String link = uri.getQueryParameter("link");
                                    handleOpenLink(link);
                                    return true;
                                default:
                                    return true;
                            }
                        }
                    }
                }
                return false;
            }

            private void handleOpenLink(String link) {
                // An empty or missing link is reported as an error instead of firing an intent.
                if (TextUtils.isEmpty(link)) {
                    listener.onConsentFormError("No valid URL for browser navigation.");
                    return;
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    listener.onConsentFormError("No Activity found to handle browser intent.");
                }
            }
        });

        // The popup fills the window and has no background of its own, so the transparent WebView
        // alone decides what is visible.
        popupWindow = new PopupWindow();
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setContentView(webView);
    }

    public void load() {
        // Repeated calls are ignored while the form is loading or loaded. After a main-frame error
        // resets the status to NOT_READY, load() can fetch the form again.
        if(loadStatus == ConsentFormStatus.LOADING) return;
        if(loadStatus == ConsentFormStatus.LOADED) return;
        // Without an app id the status stays NOT_READY, so show() reports that the form is not
        // ready.
        if(appID == null) return;

        loadStatus = ConsentFormStatus.LOADING;

        ConsentFormReceiver receiver = new ConsentFormReceiver.Builder()
                .setAppId(appID)
                .setContext(context)
                .withListener(new ConsentFormReceiver.Listener() {
                    @Override
                    public void onFormDataLoadingSuccesfull(ConsentFormData data) {
                        ConsentForm.this.data = data;
                        if(ConsentForm.this.webView != null){
                            webView.loadUrl(Mobster.CONSENT_URL + data.formUrl);
                        }
                    }

                    @Override
                    public void onFormDataLoadingFailed(String message) {
                        listener.onConsentFormError(message);
                    }
                }).build();

        // The receiver runs on the background executor and delivers its callbacks on the main
        // thread, so the WebView is only touched there.
        executor.execute(receiver);
    }

    public void show() {
        if(loadStatus == ConsentFormStatus.NOT_READY){
            listener.onConsentFormError("Consent is not ready to display");
            return;
        }

        if(loadStatus == ConsentFormStatus.LOADING) {
            listener.onConsentFormError("Consent Form is in the process of loading");
            return;
        }

        // The form is never shown to a user tagged under the age of consent in ConsentManager.
        if(ConsentManager.getInstance(context).isTaggedForUnderAgeOfConsent()) {
            listener.onConsentFormError("Error: tagged for under age of consent");
            return;
        }
        // The page's animation script is started before the popup appears.
        webView.loadUrl("javascript:Mobster.Animation.Play()");
        popupWindow.showAtLocation(Views.getRootView(context), Gravity.CENTER, 0, 0);
        // Whether the popup is actually showing is checked after showAtLocation, and that result
        // chooses between the error and the opened callback.
        if(!popupWindow.isShowing()) listener.onConsentFormError("Consent form could not be displayed.");
        else listener.onConsentFormOpened();
    }

    /**
     * One static executor is shared by all ConsentForm instances, so form data fetches run one at
     * a time in submission order.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public static class Builder {
        private ConsentFormListener listener;
        private Context context;
        private String appId;

        public Builder(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }


        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }

}
