/*
 * Shows a banner as a full-width, content-height overlay in a PopupWindow anchored to the app's
 * root view, not inside the caller's layout. The constructor builds the popup and a FlexBannerImpl
 * wrapped in a FrameLayout. It also registers this object as the banner's close listener, so a
 * close raised by the banner dismisses the popup. Loading and listener calls are forwarded
 * unchanged to the wrapped banner. show() first asks the banner to show itself and only then opens
 * the popup. The banner and popup are created once here and used by every method.
 */
package renbefen.cloud;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import renbefen.cloud.abstractions.AbstractFlexBanner;
import renbefen.cloud.implementations.FlexBannerImpl;
import renbefen.cloud.interfaces.IBanner;
import renbefen.cloud.listeners.BannerActionListener;
import renbefen.cloud.listeners.BannerCloseListener;
import renbefen.cloud.listeners.BannerLoadingListener;
import renbefen.cloud.listeners.BannerShowingListener;
import renbefen.cloud.utils.Views;

public class FlexBanner implements IBanner, BannerCloseListener {
    private AbstractFlexBanner banner;
    private PopupWindow popupWindow;
    private Context context;

    public FlexBanner(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(null);
        // The popup takes no input focus, so the window beneath keeps key focus while the banner
        // is displayed.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // On API 23 and later the popup is drawn over its anchor view instead of next to it; older
        // versions skip this call.
        if (Build.VERSION.SDK_INT >= 23)
            popupWindow.setOverlapAnchor(true);
        banner = new FlexBannerImpl(context);
        // Registering here is what lets onBannerClose dismiss the popup when the banner closes
        // itself.
        banner.setBannerCloseListener(this);
        FrameLayout frameLayout = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // When the banner does not ask to intercept, touch routing is left to the default
                // FrameLayout behaviour.
                if (banner == null || !banner.isInterceptTouch())
                    return super.onInterceptTouchEvent(event);
                // Touches inside the banner go to the banner, all others are intercepted
                if (event.getY() >= banner.getTop() && event.getY() < banner.getBottom())
                    return false;
                // Example: with banner top 100 and bottom 300, a touch at y=150 reaches the
                // banner, while y=300 or y=350 is intercepted, since the bottom edge is exclusive.
                return true;
            }
        };
        frameLayout.addView(banner);
        popupWindow.setContentView(frameLayout);
    }

    /**
     * This method load data for the banner with identifier - bannerId
     *
     * @param bannerId - identifier of the banner
     */
    @Override
    public void loadBanner(String bannerId) {
        if (banner == null) return;
        banner.loadBanner(bannerId);
    }

    @Override
    public void show() {
        if (banner == null) return;
        if (popupWindow == null) return;
        // An unloaded banner is not asked to show, so the popup opens only if the banner already
        // reports itself shown.
        if (banner.isLoaded()) banner.show();
        if (banner.isShown()) {
            // Fullscreen banners fill the vertical extent, and others use the banner's own
            // gravity; the x and y offsets are zero either way.
            int gravity = banner.isFullscreen() ? Gravity.FILL_VERTICAL : banner.getGravity();
            View view = Views.getRootView(context);
            // With no root view there is nothing to anchor to, and the popup stays closed.
            if (view != null)
                popupWindow.showAtLocation(view, gravity, 0, 0);
        }
        // Reached on every path that leaves the popup closed: banner not loaded, banner not shown,
        // or no root view.
        if (!popupWindow.isShowing())
            Toast.makeText(context, "Banner not showing", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isLoaded() {
        if (banner == null) return false;
        return banner.isLoaded();
    }

    @Override
    public boolean isShown() {
        if (banner == null) return false;
        if (popupWindow == null) return false;
        // True only when the banner reports itself shown and the popup is actually on screen.
        return banner.isShown() && popupWindow.isShowing();
    }

    @Override
    public void hide() {
        // The popup is dismissed before the banner is told to hide.
        if (popupWindow != null) popupWindow.dismiss();
        if (banner != null) banner.hide();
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

    @Override
    public void onBannerClose() {
        if(popupWindow != null)
            popupWindow.dismiss();
    }
}
