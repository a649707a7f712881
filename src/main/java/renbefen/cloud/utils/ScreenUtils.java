/*
 * Each getter reads the display metrics of the given context's resources at call time and returns
 * the screen's pixel width, pixel height or density scale; nothing is cached between calls.
 */
package renbefen.cloud.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static float getScreenDensity(Context context) {
        return getDisplayMetrics(context).density;
    }
}
