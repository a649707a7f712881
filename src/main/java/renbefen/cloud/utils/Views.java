/*
 * Static helpers that measure views and the screen for banner layout: whether a view overlaps the
 * window's visible frame, the close button size in pixels for the current orientation, the height
 * a fullscreen banner should take, the activity's content root, and a percentage of the display
 * height. Screen sizes come from ScreenUtils or the display metrics. getFlexBannerFullscreen and
 * getRootView cast their context to Activity, so they need an activity context.
 */
package renbefen.cloud.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;

import renbefen.cloud.data.BannerData;

public class Views {

    // returns the height of status bar
    private static int getStatusBarHeight(Context context) {
        int result = 0;
        if (context == null) return result;
        Resources res = context.getResources();
        if (res == null) return result;
        // getIdentifier returns 0 when the system has no status_bar_height dimen, so the result
        // stays 0, just as it does for a null context or null resources.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns true only when the screen is on, the view is VISIBLE, and its on-screen rectangle
     * meets the window's visible frame; a null PowerManager counts as the screen being on.
     */
    public static boolean isViewOnScreen(@NonNull View view) {
        PowerManager pm = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = true;
        if (pm != null && !pm.isScreenOn()) isScreenOn = false;
        if (isScreenOn) {
            if (view.getVisibility() != View.INVISIBLE && view.getVisibility() != View.GONE) {
                int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                // Uses the measured size, so a view that has not been measured yet gives a
                // zero-size rectangle at its location.
                Rect viewRect = new Rect(loc[0], loc[1], loc[0] + view.getMeasuredWidth(), loc[1] + view.getMeasuredHeight());
                Rect frameRect = new Rect();
                view.getRootView().getWindowVisibleDisplayFrame(frameRect);

                // If app not visible
                if (frameRect.top == 0 && frameRect.bottom == 0 && frameRect.left == 0 && frameRect.right == 0) {
                    return false;
                }
                // If view in not visible
                if (viewRect.top == 0 && viewRect.bottom == 0 && viewRect.left == 0 && viewRect.right == 0) {
                    return false;
                }

                // A shared top or bottom edge counts as visible even without overlap; otherwise
                // Rect.intersect decides. For example, with a frame from 63 to 1920, a view from
                // 1900 to 2100 returns true and a view from 2000 to 2200 returns false.
                if (frameRect.top == viewRect.top || frameRect.bottom == viewRect.bottom) {
                    return true;
                } else {
                    return viewRect.intersect(frameRect);
                }
            }
        }
        return false;
    }

    public static int calculateButtonSize(Context context, @NonNull BannerData data) {
        if (context == null) return 0;
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        float density = ScreenUtils.getScreenDensity(context);
        // Uses the horizontal close size when width exceeds height, and the vertical size
        // otherwise; the size is multiplied by the screen density and truncated, so 30 at density
        // 2.5 gives 75.
        float pixelsCoeff = screenWidth > screenHeight
                ? data.getCloseHSize() * density
                : data.getCloseVSize() * density;
        return (int) pixelsCoeff;
    }

    public static int getFlexBannerFullscreen(View view) {
        if (view == null) return 0;
        Context context = view.getContext();

        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        Activity currentActivity = (Activity) context;

        View contentView = currentActivity.findViewById(android.R.id.content);
        if (contentView == null) return 0;
        int contentViewHeight = contentView.getHeight();
        int statusBarHeight = getStatusBarHeight(context);
        int[] contentViewLocation = new int[2];
        contentView.getLocationOnScreen(contentViewLocation);
        int contentViewYPosition = contentViewLocation[1];

        // In portrait, when the content bottom (height plus y offset) equals or passes the screen
        // height, that bottom is returned, minus the status bar when the content starts below y 0.
        // A shorter content area returns the full screen height. In landscape, the screen height
        // is returned, minus the status bar when y is not 0. Example: screen 1920, content y 72,
        // height 1848, bar 72 gives 1920 - 72 = 1848.
        if (screenHeight > screenWidth) {
            if (screenHeight < contentViewHeight + contentViewYPosition) {
                if (contentViewYPosition != 0)
                    return (contentViewHeight + contentViewYPosition) - statusBarHeight;
                else
                    return contentViewHeight + contentViewYPosition;
            } else if (screenHeight == (contentViewHeight + contentViewYPosition)) {
                if (contentViewYPosition != 0) return screenHeight - statusBarHeight;
                else return screenHeight;
            } else {
                return screenHeight;
            }
        } else {
            if (contentViewYPosition != 0) return screenHeight - statusBarHeight;
            else return screenHeight;
        }
    }

    public static View getRootView(Context context) {
        if (context == null) return null;
        Activity activity = (Activity) context;
        return activity.findViewById(android.R.id.content);
    }

    public static int getPartOfScreenHeight(Context context, int percent) {
        if (context == null) return 0;
        Resources resources = context.getResources();
        if (resources == null) return 0;
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (metrics == null) return 0;
        int screenHeight = metrics.heightPixels;
        // Integer math truncates: a 1920 px display gives 288 at 15 percent, and 633 at 33
        // percent, where the exact value is 633.6.
        return (screenHeight * percent) / 100;
    }
}
