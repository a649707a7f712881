/*
 * Shows a banner full-screen by handing it to IntersitialActivity and launching that activity. The
 * constructor creates an IntersitialBannerImpl, and loading, hiding and listener calls are
 * delegated to it. show() is meant to be called after the banner has loaded. It passes the banner
 * to the activity through a static setter, tells the banner to show, and starts the activity only
 * if the banner then reports itself shown. No popup is involved, so isShown() and hide() depend on
 * the banner alone.
 */
package renbefen.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import renbefen.cloud.abstractions.AbstractBanner;
import renbefen.cloud.activities.IntersitialActivity;
import renbefen.cloud.implementations.IntersitialBannerImpl;
import renbefen.cloud.interfaces.IBanner;
import renbefen.cloud.listeners.BannerActionListener;
import renbefen.cloud.listeners.BannerLoadingListener;
import renbefen.cloud.listeners.BannerShowingListener;

public class IntersitialBanner implements IBanner {
    private AbstractBanner banner;
    private Context context;

    public IntersitialBanner(Context context) {
        this.context = context;
        banner = new IntersitialBannerImpl(context);
    }

    /**
     * This method load data for the banner with identifier - bannerId
     *
     * @param bannerId - identifier of the banner
     */
    @Override
    public void loadBanner(String bannerId) {
        if (banner == null)
            return;
        banner.loadBanner(bannerId);
    }

    @Override
    public void show() {
        // Without a context the activity cannot be started, so nothing is done.
        if (context == null) return;
        if (banner.isLoaded()) {
            try {
                // The banner is handed to the activity before the activity is launched below; if
                // setView or show throws, the error is logged and the launch step still checks
                // isShown().
                IntersitialActivity.setView(banner);
                banner.show();
            } catch (Exception e) {
                Log.d(Mobster.TAG, getClass().getSimpleName(), e);
            }
        }
        // If the banner did not load or did not show, no activity is started.
        if (banner.isShown()) {
            try {
                Intent intent = new Intent(context, IntersitialActivity.class);
                // Started from an application or service context, the activity needs a new task.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Other failures are logged at debug level instead of being thrown.
                context.startActivity(intent);
            } catch (Exception e) {
                Log.d(Mobster.TAG, getClass().getSimpleName(), e);
            }
        }
    }

    @Override
    public boolean isLoaded() {
        if (banner == null)
            return false;
        return banner.isLoaded();
    }

    @Override
    public boolean isShown() {
        if (banner == null)
            return false;
        return banner.isShown();
    }

    @Override
    public void hide() {
        if (banner == null) return;
        // Hiding is left entirely to the banner.
        banner.hide();
    }

    @Override
    public void addBannerLoadingListener(BannerLoadingListener bannerLoadingListener) {
        if (banner != null) banner.addBannerLoadingListener(bannerLoadingListener);
    }

    @Override
    public void addBannerShowingListener(BannerShowingListener bannerShowingListener) {
        if (banner != null) banner.addBannerShowingListener(bannerShowingListener);
    }

    @Override
    public void addBannerActionListener(BannerActionListener bannerActionListener) {
        if (banner != null) banner.addBannerActionListener(bannerActionListener);
    }

    @Override
    public void removeBannerLoadingListener(BannerLoadingListener bannerLoadingListener) {
        if (banner != null) banner.removeBannerLoadingListener(bannerLoadingListener);
    }

    @Override
    public void removeBannerShowingListener(BannerShowingListener bannerShowingListener) {
        if (banner != null) banner.removeBannerShowingListener(bannerShowingListener);
    }

    @Override
    public void removeBannerActionListener(BannerActionListener bannerActionListener) {
        if (banner != null) banner.removeBannerActionListener(bannerActionListener);
    }
}
