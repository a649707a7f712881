/*
 * Gives a banner that is shown only while it is on screen, loading with BannerType.INLINE. show()
 * displays a loaded banner at once if visible and registers a pre-draw listener. That listener
 * shows the banner when it first becomes visible, pauses its animation when it leaves the screen
 * and resumes it on return. A close action from the page requests new data instead of closing.
 * onBannerClose and detaching from the window both remove the pre-draw listener, and onBannerClose
 * sends no close-URL request.
 */
package renbefen.cloud.abstractions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import renbefen.cloud.data.BannerData;
import renbefen.cloud.enums.BannerStatus;
import renbefen.cloud.enums.BannerType;
import renbefen.cloud.interfaces.OnBannerLoadingListener;
import renbefen.cloud.runnables.PostRequestDataReloader;
import renbefen.cloud.utils.Views;

public abstract class AbstractInlineBanner extends AbstractBanner {

    /**
     * One listener instance per banner, so removing it before adding keeps exactly one
     * registration however often show() runs.
     */
    private BannerShowingListener bannerShowingListener = new BannerShowingListener();

    public AbstractInlineBanner(@NonNull Context context) {
        super(context);
    }

    public AbstractInlineBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If the view is already on screen it shows now; otherwise the listener shows it once visible.
     * Except for BANNER_RELOADED, the listener is registered on every call, once.
     */
    @Override
    public void show() {
        if (bannerStatus == BannerStatus.BANNER_RELOADED) {
            return;
        } else if (Views.isViewOnScreen(this)) {
            super.show();
            // Recording that the view is already visible stops the next onPreDraw from treating it
            // as newly on screen and showing it again.
            bannerShowingListener.showingStatus = true;
        }
        getViewTreeObserver().removeOnPreDrawListener(bannerShowingListener);
        getViewTreeObserver().addOnPreDrawListener(bannerShowingListener);
    }

    @Override
    public void onBannerOpenClose(@Nullable String link) {
        if (bannerData == null) {
            return;
        }

        bannerHandler.removeCallbacksAndMessages(null);
        bannerLoadingRequest = new PostRequestDataReloader.Builder()
                .setContext(getContext())
                .setReloadData(bannerData.getReloadData())
                .setBannerType(bannerType)
                .setBannerHash(bannerHash)
                .setListener(new OnBannerLoadingListener() {
                    @Override
                    public void onBannerParamsLoaded(@NonNull BannerData bannerData) {
                        AbstractInlineBanner.this.onBannerParamsLoaded(bannerData);
                    }

                    @Override
                    public void onBannerDataLoadingFailed() {
                        AbstractInlineBanner.this.onBannerClose();
                    }
                })
                .build();
        executorService.execute(bannerLoadingRequest);
        bannerStatus = BannerStatus.BANNER_LOADING;
    }

    @Override
    public void onBannerClose() {
        bannerHandler.removeCallbacksAndMessages(null);
        getViewTreeObserver().removeOnPreDrawListener(bannerShowingListener);
        if (bannerLoadingRequest != null) {
            bannerLoadingRequest.cancel();
        }
        if (webView != null) {
            webView.setVisibility(GONE);
            webView.loadDefault();
        }
        if (button != null) {
            button.setVisibility(GONE);
            button.setDuration(0);
            button.setUseAnimation(false);
        }
        if (bannerStatus == BannerStatus.BANNER_SHOWING) {
            invokeBannerActionClose();
        }

        bannerStatus = BannerStatus.NOT_READY;
    }

    @Override
    public void loadBanner(@NonNull String hash) {
        super.loadBanner(BannerType.INLINE, hash);
    }

    @Override
    public void hide() {
        
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(bannerShowingListener);
        super.onDetachedFromWindow();
    }

    /**
     * Acts only on changes in visibility, with showingStatus holding the last state seen;
     * returning true never blocks the draw.
     */
    private final class BannerShowingListener implements ViewTreeObserver.OnPreDrawListener {

        private boolean showingStatus;

        @Override
        public boolean onPreDraw() {
            if (Views.isViewOnScreen(AbstractInlineBanner.this)) {
                if (!showingStatus) {
                    viewOnScreen();
                }
                showingStatus = true;
            } else {
                if (showingStatus) {
                    viewOutOfScreen();
                }
                showingStatus = false;
            }
            return true;
        }

        /**
         * Calls the base show() directly, so no pre-draw listener is removed or added from inside
         * this callback; an already showing banner only resumes its animation.
         */
        private void viewOnScreen() {
            if (bannerStatus == BannerStatus.BANNER_LOADED) {
                AbstractInlineBanner.super.show();
            } else if (bannerStatus == BannerStatus.BANNER_SHOWING) {
                webView.animationPlay();
            }
        }

        /**
         * Pauses only a showing banner; in any other status leaving the screen changes nothing.
         */
        private void viewOutOfScreen() {
            if (bannerStatus == BannerStatus.BANNER_SHOWING) {
                webView.animationPause();
            }
        }
    }
}
