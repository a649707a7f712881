/*
 * Drives a banner view that stacks a CWebView with a CButton on top and moves through BannerStatus
 * values as work completes. loadBanner first tears down whatever the current status holds. It then
 * queues a PostRequestDataLoader and sets BANNER_LOADING. onBannerParamsLoaded stores the data and
 * loads its resource URL, and onBannerCompleted turns BANNER_LOADING into BANNER_LOADED and tells
 * loading listeners. show() makes the views visible, queues a show-confirm request and sets
 * BANNER_SHOWING. It also schedules reloadRunnable on the main-thread handler, and each completed
 * reload returns to BANNER_SHOWING and schedules the next one.
 */
package renbefen.cloud.abstractions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import renbefen.cloud.Mobster;
import renbefen.cloud.customs.CButton;
import renbefen.cloud.customs.CWebView;
import renbefen.cloud.data.BannerData;
import renbefen.cloud.enums.BannerStatus;
import renbefen.cloud.enums.BannerType;
import renbefen.cloud.interfaces.OnBannerActionListener;
import renbefen.cloud.interfaces.OnBannerLoadingListener;
import renbefen.cloud.listeners.BannerActionListener;
import renbefen.cloud.listeners.BannerLoadingListener;
import renbefen.cloud.listeners.BannerShowingListener;
import renbefen.cloud.runnables.CancellablePostRequest;
import renbefen.cloud.runnables.GetRequest;
import renbefen.cloud.runnables.PostRequestDataLoader;
import renbefen.cloud.runnables.PostRequestDataReloader;
import renbefen.cloud.utils.DateUtils;
import renbefen.cloud.utils.OSUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractBanner extends FrameLayout implements OnBannerActionListener, OnBannerLoadingListener {

    protected static final int WRAP_CONTENT = LayoutParams.WRAP_CONTENT;

    protected CWebView webView;
    protected CButton button;

    protected BannerData bannerData;
    protected BannerStatus bannerStatus;
    /**
     * Handler on the main looper; every removeCallbacksAndMessages(null) call on it drops any
     * pending reloadRunnable, which is how each teardown path stops auto-reload.
     */
    protected Handler bannerHandler;
    /**
     * The request most recently queued; callers cancel it before replacing it so a stale response
     * cannot overwrite newer state.
     */
    protected CancellablePostRequest bannerLoadingRequest;
    /**
     * Hash and type of the last loadBanner call, kept so reloads ask for the same banner.
     */
    String bannerHash;
    BannerType bannerType;

    /**
     * A single worker thread, so load, reload, confirm and close requests run one at a time in the
     * order they are submitted. The thread ends when idle, so a discarded banner leaves none behind.
     */
    protected ExecutorService executorService = new ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    
    /**
     * Posted by show() and onBannerCompleted after the auto-reload delay; it passes null because
     * onBannerReload does not read its argument.
     */
    Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            onBannerReload(null);
        }
    };

    /**
     * Plain lists: the same listener may be added twice and is then called twice, and remove drops
     * only its first occurrence.
     */
    private ArrayList<BannerActionListener> bannerActionListeners = new ArrayList<>();
    private ArrayList<BannerLoadingListener> bannerLoadingListeners = new ArrayList<>();
    private ArrayList<BannerShowingListener> bannerShowingListeners = new ArrayList<>();

    /**
     * Both constructors run init, so the child views and the NOT_READY status exist however the
     * view is created.
     */
    public AbstractBanner(@NonNull Context context) {
        super(context);
        init();
    }

    public AbstractBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Each status check matches one exact value, so while BANNER_RELOADING the banner reports
     * neither loading nor shown.
     */
    public boolean isLoading() {
        if (bannerStatus == null) {
            return false;
        }
        return bannerStatus == BannerStatus.BANNER_LOADING;
    }

    public boolean isLoaded() {
        if (bannerStatus == null) {
            return false;
        }
        return bannerStatus == BannerStatus.BANNER_LOADED;
    }

    public boolean isShown() {
        if (bannerStatus == null) {
            return false;
        }
        return bannerStatus == BannerStatus.BANNER_SHOWING;
    }

    /**
     * The web view is added before the button, so FrameLayout draws the close button on top of the
     * page.
     */
    private void init() {
        webView = new CWebView(getContext());
        webView.setBannerActionListener(this);

        button = new CButton(getContext());
        button.setButtonCloseListener(this);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(webView, layoutParams);
        addView(button);

        bannerStatus = BannerStatus.NOT_READY;
        bannerHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Needs bannerData, which is only set by onBannerParamsLoaded.
     */
    @Override
    public void onBannerReady() {
        webView.setBannerData(bannerData.getBannerData());
    }

    /**
     * Does nothing until data has loaded; otherwise it swaps the pending request for a reloader
     * built from the current reload data and the stored hash and type.
     */
    @Override
    public void onBannerReload(String closeData) {
        if (bannerData == null) {
            return;
        }
        if (bannerLoadingRequest != null) {
            bannerLoadingRequest.cancel();
        }
        bannerLoadingRequest = new PostRequestDataReloader.Builder()
                .setBannerHash(bannerHash)
                .setBannerType(bannerType)
                .setReloadData(bannerData.getReloadData())
                .setContext(getContext())
                .setListener(this)
                .build();
        executorService.execute(bannerLoadingRequest);
        bannerStatus = BannerStatus.BANNER_RELOADING;
    }

    /**
     * Cleans up according to the current status before starting a new load. In the RELOADING case,
     * onBannerClose in AbstractFlexBanner and AbstractInlineBanner sets NOT_READY, so none of the
     * later status branches run after it. From NOT_READY no branch runs at all.
     */
    protected void loadBanner(BannerType type, String bannerHash) {
        if (bannerStatus == BannerStatus.BANNER_SHOWING) {
            bannerHandler.removeCallbacksAndMessages(null);
            if (webView != null) {
                webView.stopLoading();
                webView.loadDefault();
            }
        }
        if (bannerStatus == BannerStatus.BANNER_RELOADING) {
            onBannerClose();
            if (bannerLoadingRequest != null) {
                bannerLoadingRequest.cancel();
            }
            if (webView != null) {
                webView.stopLoading();
                webView.loadDefault();
            }
            bannerHandler.removeCallbacksAndMessages(null);
        }
        // A loaded but unshown banner drops its data so nothing from the old load can be shown.
        if (bannerStatus == BannerStatus.BANNER_LOADED) {
            bannerData = null;
            if (webView != null) {
                webView.stopLoading();
                webView.loadDefault();
            }
        }
        if (bannerStatus == BannerStatus.BANNER_LOADING) {
            if (bannerLoadingRequest != null) {
                bannerLoadingRequest.cancel();
            }
            if (webView != null) {
                webView.stopLoading();
                webView.loadDefault();
            }
        }

        // Stored before the request is built so later reloads reuse this type and hash.
        this.bannerType = type;
        this.bannerHash = bannerHash;
        bannerLoadingRequest = new PostRequestDataLoader.Builder()
                .setBannerHash(bannerHash)
                .setBannerType(type)
                .setContext(getContext())
                .setListener(this)
                .build();
        executorService.execute(bannerLoadingRequest);
        bannerStatus = BannerStatus.BANNER_LOADING;
    }

    /**
     * A stored value of -1 means no earlier request, so the call is allowed and the time recorded.
     * Otherwise it is allowed only if DateUtils.validateTimeStamp accepts the pair, and only then
     * is the stored time moved to now. Any exception counts as not allowed.
     */
    private boolean validateBannerTimeStamp(Context context) {
        try {
            long existingRequestTimeStamp = DateUtils.getRequestTimeStamp(context);
            long currentTimeStamp = DateUtils.getCurrentTimeStamp();
            if (existingRequestTimeStamp == -1) {
                DateUtils.setRequestTimeStamp(context, currentTimeStamp);
                return true;
            } else if (DateUtils.validateTimeStamp(existingRequestTimeStamp, currentTimeStamp)) {
                DateUtils.setRequestTimeStamp(context, currentTimeStamp);
                return true;
            }
        } catch (Exception e) {
            Log.d(Mobster.TAG, getClass().getSimpleName(), e);
        }
        return false;
    }

    /**
     * Click listeners are notified before the link opens, even if opening then throws. Errors are
     * logged only in DEBUG mode.
     */
    @Override
    public void onBannerOpenLink(String link) {
        try {
            if (bannerData == null) {
                // Throwing here jumps to the catch, so with no data no listener is told of a
                // click.
                throw new IllegalArgumentException();
            }
            invokeBannerActionClick();
            if (bannerData.isOpenInBrowser()) {
                OSUtils.handleOpenLink(getContext(), link);
                // Only the browser path reports leaving the app; the in-app web view path does
                // not.
                invokeBannerLeftApplication();
            } else {
                OSUtils.handleOpenWebView(getContext(), link);
            }
        } catch (Exception e) {
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * Subclasses choose the BannerType and pass it to the protected overload.
     */
    public abstract void loadBanner(@NonNull String bannerHash);

    /**
     * False until data has loaded.
     */
    public boolean isFullscreen() {
        if (bannerData == null) {
            return false;
        }
        return bannerData.isFullScreen();
    }

    public void hide() {

    }

    /**
     * Only a BANNER_LOADED banner can be shown; from any other status this is a no-op.
     */
    public void show() {
        if (bannerStatus != BannerStatus.BANNER_LOADED) {
            return;
        }

        if (webView != null) {
            webView.setVisibility(VISIBLE);
            webView.animationPlay();
        }

        if (button != null) {
            button.setVisibility(VISIBLE);
            button.show();
        }

        if (bannerData != null) {
            executorService.execute(new GetRequest(bannerData.getBannerShowConfirmUrl()));
        }

        invokeBannerShowingListener();
        bannerStatus = BannerStatus.BANNER_SHOWING;

        bannerHandler.removeCallbacksAndMessages(null);
        // getAutoReload is multiplied by 1000, so it is taken as seconds: a value of 30 posts the
        // reload after 30000 ms.
        bannerHandler.postDelayed(reloadRunnable, bannerData.getAutoReload() * 1000);
    }

    /**
     * With no data the banner is closed and failure reported, which leaves NOT_READY, so neither
     * status branch below then runs.
     */
    @Override
    public void onBannerCompleted() {
        if (bannerData == null) {
            onBannerClose();
            onBannerDataLoadingFailed();
        }

        // A finished reload returns straight to showing and schedules the next reload, so reloads
        // repeat for as long as the banner stays up.
        if (bannerStatus == BannerStatus.BANNER_RELOADING) {
            bannerStatus = BannerStatus.BANNER_SHOWING;
            if (webView != null) {
                webView.animationPlay();
            }

            executorService.execute(new GetRequest(bannerData.getBannerShowConfirmUrl()));

            bannerHandler.removeCallbacksAndMessages(null);
            bannerHandler.postDelayed(reloadRunnable, bannerData.getAutoReload() * 1000);
        } else if (bannerStatus == BannerStatus.BANNER_LOADING) {
            bannerStatus = BannerStatus.BANNER_LOADED;
            invokeBannerLoadingSuccesful();
        }
    }

    /**
     * Called by loadBanner when a reload is in flight and by onBannerDataLoadingFailed; subclasses
     * define the teardown.
     */
    public abstract void onBannerClose();

    /**
     * AbstractFlexBanner closes on this action, while AbstractInlineBanner requests new data
     * instead.
     */
    @Override
    public abstract void onBannerOpenClose(@Nullable String link);

    /**
     * Closing behaviour comes from the new data, and loading the resource URL starts the page
     * whose completion is reported through onBannerCompleted.
     */
    @Override
    public void onBannerParamsLoaded(@NonNull BannerData bannerData) {
        this.bannerData = bannerData;

        if (button != null) {
            button.setUseAnimation(bannerData.isCloseAnimated());
            button.setDuration(bannerData.getCloseDelay());
        }
        if (webView != null) {
            webView.loadUrl(bannerData.getBannerResourceUrl());
        }
    }

    /**
     * Closing first lets onBannerClose see the old status, so a showing banner still notifies
     * close listeners before failure listeners run.
     */
    @Override
    public void onBannerDataLoadingFailed() {
        onBannerClose();
        bannerHandler.removeCallbacksAndMessages(null);
        bannerStatus = BannerStatus.NOT_READY;
        invokeBannerLoadingFailed();
    }

    /**
     * Each listener runs in its own try block, so one that throws does not stop the rest from
     * being called.
     */
    private void invokeBannerLoadingSuccesful() {
        if (bannerLoadingListeners != null) {
            for (BannerLoadingListener bannerLoadingListener : bannerLoadingListeners) {
                if (bannerLoadingListener != null) {
                    try {
                        bannerLoadingListener.onLoadingSuccesful();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Protected so subclasses can report a failed load themselves.
     */
    protected void invokeBannerLoadingFailed() {
        if (bannerLoadingListeners != null) {
            for (BannerLoadingListener bannerLoadingListener : bannerLoadingListeners) {
                if (bannerLoadingListener != null) {
                    try {
                        bannerLoadingListener.onLoadingFailed();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public void addBannerLoadingListener(BannerLoadingListener listener) {
        if (bannerLoadingListeners != null) {
            bannerLoadingListeners.add(listener);
        }
    }

    public void removeBannerLoadingListener(BannerLoadingListener listener) {
        if (bannerLoadingListeners != null) {
            bannerLoadingListeners.remove(listener);
        }
    }

    private void invokeBannerActionClick() {
        if (bannerActionListeners != null) {
            for (BannerActionListener bannerActionListener : bannerActionListeners) {
                if (bannerActionListener != null) {
                    try {
                        bannerActionListener.onBannerClick();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Subclasses call this from onBannerClose only when the banner was showing.
     */
    protected void invokeBannerActionClose() {
        if (bannerActionListeners != null) {
            for (BannerActionListener bannerActionListener : bannerActionListeners) {
                if (bannerActionListener != null) {
                    try {
                        bannerActionListener.onBannerClose();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private void invokeBannerLeftApplication() {
        if (bannerActionListeners != null) {
            for (BannerActionListener bannerActionListener : bannerActionListeners) {
                if (bannerActionListener != null) {
                    try {
                        bannerActionListener.onBannerLeftApplication();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public void addBannerActionListener(BannerActionListener listener) {
        if (bannerActionListeners != null) {
            bannerActionListeners.add(listener);
        }
    }

    public void removeBannerActionListener(BannerActionListener listener) {
        if (bannerActionListeners != null) {
            bannerActionListeners.remove(listener);
        }
    }

    private void invokeBannerShowingListener() {
        if (bannerShowingListeners != null) {
            for (BannerShowingListener bannerShowingListener : bannerShowingListeners) {
                if (bannerShowingListener != null) {
                    try {
                        bannerShowingListener.onBannerShowing();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public void addBannerShowingListener(BannerShowingListener listener) {
        if (bannerShowingListeners != null) {
            bannerShowingListeners.add(listener);
        }
    }

    public void removeBannerShowingListener(BannerShowingListener listener) {
        if (bannerShowingListeners != null) {
            bannerShowingListeners.remove(listener);
        }
    }

    /**
     * Stops any pending auto-reload once the view leaves the window; work already queued on the
     * executor is not cancelled here.
     */
    @Override
    protected void onDetachedFromWindow() {
        bannerHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
