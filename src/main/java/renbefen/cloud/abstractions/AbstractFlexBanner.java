/*
 * Gives a banner whose web-page close action fully closes it and which loads with BannerType.FLEX.
 * onBannerClose stops timers and the pending request, hides and resets the views, and queues the
 * close-URL request when data exists. It also tells the one optional BannerCloseListener about the
 * close. Gravity and touch interception come from the loaded data, with fixed defaults before any
 * load.
 */
package renbefen.cloud.abstractions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;

import renbefen.cloud.enums.BannerStatus;
import renbefen.cloud.enums.BannerType;
import renbefen.cloud.listeners.BannerCloseListener;
import renbefen.cloud.runnables.GetRequest;

public abstract class AbstractFlexBanner extends AbstractBanner {

    /**
     * Holds at most one listener; the setter replaces it, and null turns notification off.
     */
    private BannerCloseListener bannerCloseListener = null;

    public AbstractFlexBanner(@NonNull Context context) {
        super(context);
    }

    public AbstractFlexBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBannerCloseListener(BannerCloseListener bannerCloseListener) {
        this.bannerCloseListener = bannerCloseListener;
    }

    @Override
    public void onBannerOpenClose(@Nullable String link) {
        onBannerClose();
    }

    /**
     * Timers are cleared first so a queued reload cannot restart the banner mid-close. The close
     * URL is sent only when data exists, and action listeners hear of the close only when the
     * banner was showing. NOT_READY makes show() a no-op until a new load.
     */
    @Override
    public void onBannerClose() {
        bannerHandler.removeCallbacksAndMessages(null);
        if (bannerCloseListener != null) {
            // Called before any teardown and even when nothing has loaded.
            bannerCloseListener.onBannerClose();
        }

        if (bannerLoadingRequest != null) {
            bannerLoadingRequest.cancel();
        }
        if (webView != null) {
            webView.setVisibility(GONE);
            webView.loadDefault();
        }

        if (button != null) {
            button.setVisibility(GONE);
            // Clearing the delay and animation leaves the button neutral until
            // onBannerParamsLoaded sets them from new data.
            button.setDuration(0);
            button.setUseAnimation(false);
        }
        if (bannerData != null) {
            executorService.execute(new GetRequest(bannerData.getCloseUrl()));
        }
        if (bannerStatus == BannerStatus.BANNER_SHOWING) {
            invokeBannerActionClose();
        }
        bannerStatus = BannerStatus.NOT_READY;
    }

    @Override
    public void loadBanner(@NonNull String hash) {
        loadBanner(BannerType.FLEX, hash);
    }

    public abstract void dispose();

    /**
     * Gravity.TOP until data has loaded.
     */
    public int getGravity() {
        if (bannerData != null) {
            return bannerData.getBannerGravity();
        }
        return Gravity.TOP;
    }

    /**
     * False until data has loaded, so touches are not intercepted before then.
     */
    public boolean isInterceptTouch() {
        if (bannerData != null) {
            return bannerData.isInterceptTouch();
        }
        return false;
    }
}
