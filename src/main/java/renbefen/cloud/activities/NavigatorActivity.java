package renbefen.cloud.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import renbefen.cloud.Mobster;
import renbefen.cloud.R;
import renbefen.cloud.interfaces.OnActivityListener;

import java.net.URISyntaxException;

public final class NavigatorActivity extends Activity implements View.OnClickListener {

    String url;
    WebView webView;

    private static OnActivityListener activityListener;

    public static void setActivityListener(OnActivityListener activityListener) {
        NavigatorActivity.activityListener = activityListener;
    }

    public static void removeActivityListener() {
        NavigatorActivity.activityListener = null;
    }

    private static NavigatorActivity activity;
    public static NavigatorActivity getInstance(){
        return activity;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Any exception from the listener's create callback is swallowed, so a failing listener
        // cannot stop the page from opening.
        if(activityListener != null) try {
            activityListener.onActivityCreate();
        }catch (Exception e){}

        ActionBar actionBar = getActionBar();
        if(actionBar != null) actionBar.hide();

        super.setContentView(R.layout.activity_url_navigator);
        final Intent intent = getIntent();
        // With no intent or no "url" extra, url stays null and the activity finishes right after
        // setup.
        if(intent != null) url = intent.getStringExtra("url");

        findViewById(R.id.close_webview).setOnClickListener(this);
        findViewById(R.id.go_back).setOnClickListener(this);
        findViewById(R.id.go_forward).setOnClickListener(this);

        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new NavigatorWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        // Uses cached copies even when they are stale and goes to the network only when nothing is
        // cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // This finish also goes through the overridden finish, so the listener still gets
        // onActivityFinish.
        if(url == null) {
            finish();
        }else{
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View view) {
        // A view has one id, so at most one branch runs. Back and forward do nothing when the
        // history has no entry in that direction.
        final int id = view.getId();
        if(id == R.id.go_back) {
            if(webView.canGoBack()){
                webView.goBack();
            }
        }
        if(id == R.id.go_forward) {
            if(webView.canGoForward()){
                webView.goForward();
            }
        }
        if(id == R.id.close_webview){
            finish();
        }
    }

    private final class NavigatorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("intent://")) {
                try{
                    Context context = view.getContext();
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                    if(intent != null){
                        // Adding BROWSABLE and clearing component and selector means the intent
                        // can only resolve to activities that accept browsable links, not to a
                        // component named inside the URL.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.stopLoading();

                        PackageManager packageManager = context.getPackageManager();

                        // MATCH_DEFAULT_ONLY limits resolution to activities with the default
                        // category, which are the ones startActivity can reach.
                        if(packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null){
                            context.startActivity(intent);
                            finish();
                        }else{
                            view.loadUrl(intent.getStringExtra("browser_fallback_url"));
                        }
                        return true;
                    }
                }catch (URISyntaxException e){
                    Log.d(Mobster.TAG, "Can't resolve intent");
                }
            }
            return false;
        }
    }

    @Override
    public void finish() {
        // The listener is told before the activity closes on every finish path: close button,
        // missing URL and launching an external app.
        if(activityListener != null) activityListener.onActivityFinish();
        super.finish();
    }

    @Override
    protected void onRestart() {
        if(activityListener != null) activityListener.onActivityRestart();
        super.onRestart();
    }
}
