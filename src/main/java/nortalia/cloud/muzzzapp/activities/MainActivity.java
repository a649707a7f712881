/*
 * Runs the main screen: a CustomWebView whose address comes from a stored config, an inline banner
 * and an interstitial banner that are each shown as soon as they load, and a reload button. Every
 * banner load, show, click, close and leave-app event is logged to Firebase Analytics with the
 * current time and the banner id. Each onResume asks InjectedConfig to refresh the config, with
 * this activity as the listener. onUpdateSuccesful then loads the config's source URL and may open
 * UpdateDialog; a storage permission grant after that leads to updateApplication, which downloads
 * and installs a new archive. onActivityResult sends login and file chooser results back to the
 * web view.
 */
package nortalia.cloud.muzzzapp.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import renbefen.cloud.InlineBanner;
import renbefen.cloud.IntersitialBanner;
import renbefen.cloud.listeners.BannerActionListener;
import renbefen.cloud.listeners.BannerLoadingListener;
import renbefen.cloud.listeners.BannerShowingListener;

import com.google.firebase.analytics.FirebaseAnalytics;

import nortalia.cloud.muzzzapp.App;
import nortalia.cloud.muzzzapp.R;
import nortalia.cloud.muzzzapp.configs.ConfigManager;
import nortalia.cloud.muzzzapp.configs.ConfigUpdateListener;
import nortalia.cloud.muzzzapp.configs.InjectedConfig;
import nortalia.cloud.muzzzapp.updates.DownloadListener;
import nortalia.cloud.muzzzapp.updates.UpdateManager;
import nortalia.cloud.muzzzapp.webkit.CustomWebView;

import java.io.File;
import java.util.Calendar;

public class MainActivity extends Activity implements View.OnClickListener, ConfigUpdateListener {

    /**
     * Built once in onCreate: a full 0 to 360 degree turn around the view's center, 1300 ms per
     * turn, repeated indefinitely once onClick starts it on the reload button.
     */
    private RotateAnimation rotateAnimation;
    /**
     * Found in onCreate and used by the reload button, the config callbacks, back navigation and
     * the file upload flow, which reads its pending callback and captured image Uri.
     */
    private CustomWebView customWebView;
    private ImageView reloadButton;
    private InlineBanner banner;
    /**
     * Created here rather than taken from the layout; its listeners below share the InterId
     * captured in onCreate.
     */
    IntersitialBanner intersitialBanner;
    private File updateAPK = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        reloadButton = findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(this);
        // The mask equals the flag, so only hardware acceleration is switched on and no other
        // window flags change.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        customWebView = findViewById(R.id.web_view);
        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1300L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new AccelerateInterpolator());

        intersitialBanner = new IntersitialBanner(this);
        // The same id is passed to loadBanner and recorded as intersitial_hash in every
        // interstitial event, so each event can be matched to the requested banner.
        final String InterId = "YOUR_INTERSTITIAL_BANNER_ID";
        intersitialBanner.loadBanner(InterId);
        // A successful load shows the interstitial at once and then logs the load; a failed load
        // is only logged and is never retried in this class.
        intersitialBanner.addBannerLoadingListener(new BannerLoadingListener() {
            @Override
            public void onLoadingSuccesful() {
                intersitialBanner.show();
                // Each event bundle holds the current time as Date.toString() plus the banner id;
                // the try means a failing put cannot prevent the logEvent call that follows it.
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("intersitial_hash", InterId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("intersitial_loading_succesful", bundle);
            }

            @Override
            public void onLoadingFailed() {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("intersitial_hash", InterId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("intersitial_loading_failed", bundle);
            }

        });
        // Leave-app, click and close each log their own event name, with the same time and
        // intersitial_hash fields as the loading events.
        intersitialBanner.addBannerActionListener(new BannerActionListener() {
            @Override
            public void onBannerLeftApplication() {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("intersitial_hash", InterId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("intersit_user_left_app_by_click", bundle);
            }

            @Override
            public void onBannerClick() {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("intersitial_hash", InterId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("intersit_user_click_on_banner", bundle);
            }

            @Override
            public void onBannerClose() {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("intersitial_hash", InterId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("intersit_user_close_banner", bundle);
            }
        });

        // Logged each time the SDK reports that the interstitial is showing; this is separate from
        // the show() call in the loading listener.
        intersitialBanner.addBannerShowingListener(new BannerShowingListener() {
            @Override
            public void onBannerShowing() {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("intersitial_hash", InterId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("intersitial_show", bundle);
            }
        });

        // The inline banner is a view from the layout rather than an object created here. Its
        // listeners repeat the interstitial's pattern, but log inline_ event names under the
        // inline_hash key.
        banner = findViewById(R.id.inline_banner);
        final String BannerId = "YOUR_INLINE_BANNER_ID";
        banner.loadBanner(BannerId);
        banner.addBannerActionListener(new BannerActionListener() {
            @Override
            public void onBannerLeftApplication() {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("inline_hash", BannerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("inline_user_left_app_by_click", bundle);
            }

            @Override
            public void onBannerClick() {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("inline_hash", BannerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("inline_user_click_on_banner", bundle);
            }

            @Override
            public void onBannerClose() {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("inline_hash", BannerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("inline_user_close_banner", bundle);
            }
        });
        banner.addBannerShowingListener(new BannerShowingListener() {
            @Override
            public void onBannerShowing() {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("inline_hash", BannerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("inline_show", bundle);
            }
        });
        banner.addBannerLoadingListener(new BannerLoadingListener() {
            @Override
            public void onLoadingSuccesful() {
                // As with the interstitial, a successful load shows the banner at once; a failed
                // load is only logged.
                banner.show();
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("inline_hash", BannerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("inline_loading_succesful", bundle);
            }

            @Override
            public void onLoadingFailed() {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("time", Calendar.getInstance().getTime().toString());
                    bundle.putString("inline_hash", BannerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("inline_loading_failed", bundle);
            }
        });

        // Runs as the last step of onCreate, after both banners have started loading; the intent
        // flags open SplashActivity with no transition animation.
        showSplashActivity();
    }

    /**
     * Registers this activity as the update listener before updateTempConfig starts, so the result
     * comes back through onUpdateSuccesful or onUpdateFailed; any exception thrown here is only
     * printed.
     */
    private void updateConfig() {
        try {
            InjectedConfig injectedConfig = InjectedConfig.getInstance(this);
            injectedConfig.setUpdateListener(this);
            injectedConfig.updateTempConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSplashActivity() {
        Intent intent = new Intent(MainActivity.this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A login result other than RESULT_OK, such as the RESULT_CANCELED that LoginActivity sets
        // when back is pressed, returns early without a reload.
        if (requestCode == LoginActivity.LOGIN_ACTIVITY_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) return;
            try {
                customWebView.reload();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A file chooser result is passed on only when the web view holds a pending upload
        // callback and the device runs Lollipop or later, as handleUploadMessages requires;
        // otherwise nothing is delivered.
        if (requestCode == App.FILE_CHOOSER_INTENT_CODE) {
            if (customWebView.getUploadMessages() == null) return;
            if (customWebView.getUploadMessages() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                handleUploadMessages(requestCode, resultCode, data);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void handleUploadMessages(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                } else {
                    results = new Uri[]{customWebView.getCapturedImageUri()};
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Called even when results is null, for example after a cancel, so the web view's pending
        // chooser request is answered instead of left waiting.
        customWebView.getUploadMessages().onReceiveValue(results);
    }

    @Override
    protected void onResume() {
        // The config is refreshed on every resume, not only the first one, so each return to this
        // screen can reload the source URL through onUpdateSuccesful.
        updateConfig();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web view's history first; the activity handles back itself only
        // when there is no page to return to.
        if (customWebView.canGoBack()) {
            customWebView.goBack();
        } else super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Instead of calling reload, this loads the source URL of the config string saved in
        // preferences under app_config_key, parsed through ConfigManager.getInstance. If
        // getInstance returns null, only the spin animation runs.
        if (v.getId() == R.id.reload_button) {
            reloadButton.startAnimation(rotateAnimation);
            if (customWebView != null) {
                SharedPreferences preferences = getSharedPreferences(getString(R.string.app_prefences_key), Context.MODE_PRIVATE);
                String tmp = preferences.getString(getString(R.string.app_config_key), null);
                ConfigManager configManager = ConfigManager.getInstance(tmp);
                if (configManager != null) {
                    String url = configManager.getSource();
                    customWebView.loadUrl(url);
                }
            }
        }
    }

    /**
     * Logs success, then loads the stored config's source URL. If the config reports that the app
     * needs updating, UpdateDialog is shown through a main-looper Handler 800 ms later, not
     * immediately. Any exception in the second block is logged at debug level and skips the steps
     * after it.
     */
    @Override
    public void onUpdateSuccesful() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("time", Calendar.getInstance().getTime().toString());
            FirebaseAnalytics.getInstance(this).logEvent("config_url_load_succesful", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SharedPreferences preferences = getSharedPreferences(getString(R.string.app_prefences_key), Context.MODE_PRIVATE);
            String tmp = preferences.getString(getString(R.string.app_config_key), null);
            if (customWebView != null) {
                ConfigManager configManager = ConfigManager.getInstance(tmp);
                String url = configManager.getSource();
                customWebView.loadUrl(url);
            }
            if (ConfigManager.getInstance(null).isNeedToUpdateApplication()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new UpdateDialog(MainActivity.this).show();
                    }
                }, 800L);
            }
        } catch (Exception e) {
            Log.d("nortalia.cloud.muzzzapp", getClass().getSimpleName(), e);
        }
    }

    @Override
    public void onUpdateFailed() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("time", Calendar.getInstance().getTime().toString());
            FirebaseAnalytics.getInstance(this).logEvent("config_url_load_failed", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The error view is made visible here with a fixed text; nothing in this class hides it
        // again, even after a later onUpdateSuccesful.
        TextView errorTextView = findViewById(R.id.error_text_view);
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText("UNKNOWN ERROR");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The install starts only when every requested permission was granted; with an empty
        // grantResults the loop does not run and allGranted stays true.
        if (requestCode == UpdateDialog.STORAGE_PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int check : grantResults) {
                if (check != PackageManager.PERMISSION_GRANTED)
                    allGranted = false;
            }
            if (allGranted) updateApplication();
        }
    }

    /**
     * Downloads from the config's app source through UpdateManager. On success, it installs the
     * archive (using the one-argument installApplication on Android N and later, and passing null
     * as the second argument before that) and then finishes this activity. On failure, the toast
     * is posted with runOnUiThread, so it is shown on the UI thread whichever thread reports the
     * failure.
     */
    public void updateApplication() {
        final UpdateManager updateManager = new UpdateManager(this);
        updateManager.downloadUpdate(ConfigManager.getInstance(null).getAppSource(), new DownloadListener() {
            @Override
            public void onDownloadSuccesful() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    updateManager.installApplication(updateManager.getApplcationArchive());
                } else {
                    updateManager.installApplication(updateManager.getApplcationArchive(), null);
                }
                MainActivity.this.finish();
            }

            @Override
            public void onDownloadFailed() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Update failed", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
