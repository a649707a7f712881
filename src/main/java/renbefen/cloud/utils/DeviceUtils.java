/*
 * Describes the running device: an identifier from ANDROID_ID, its MD5 via DataUtils.md5Creator, a
 * coarse device type from the UI mode service, and model, serial and manufacturer strings.
 * getHashedId chains getId into md5Creator. getId substitutes the fixed "emulator" marker on
 * emulators or when no ID exists, so all such devices report one and the same hash. getType uses a
 * screen-diagonal estimate to split phones from tablets.
 */
package renbefen.cloud.utils;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.util.DisplayMetrics;
import android.util.Log;

import renbefen.cloud.Mobster;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DeviceUtils {
    private static final String EMULATOR = "emulator";
    private static final String EMULATOR_HASH = "b3eeabb8ee11c2be770b684d95219ecb";
    private static final String TYPE_TV = "tv";

    public static final String TYPE_CAR = "car";
    public static final String TYPE_DESKTOP = "desktop";
    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_TABLET = "tablet";
    public static final String TYPE_UNKNOWN = "unknown";
    public static final String TYPE_VR = "vr";
    public static final String TYPE_WATCH = "watch";


    /**
     * Returns ANDROID_ID, or "emulator" when the resolver is missing, the setting is null, or
     * isEmulator matches. A null context throws NullPointerException.
     */
    public static String getId(Context context) {
        String deviceId;

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);

            if (deviceId == null || isEmulator()) {
                deviceId = DeviceUtils.EMULATOR;
            }
            return deviceId;
        }

        return DeviceUtils.EMULATOR;
    }

    /**
     * Estimates the diagonal in inches from pixels divided by densityDpi on each axis, with a
     * threshold of 7. For example, 1200x1920 at 240 dpi gives 5 and 8 inches and a diagonal of
     * about 9.4, so the device counts as a tablet.
     */
    private static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        Resources resources = context.getResources();
        if (resources != null) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (displayMetrics != null) {
                double x = Math.pow(((double) displayMetrics.widthPixels / (double) displayMetrics.densityDpi), 2);
                double y = Math.pow(((double) displayMetrics.heightPixels / (double) displayMetrics.densityDpi), 2);
                return Math.sqrt(x + y) >= 7;
            }
        }
        return false;
    }

    /**
     * Maps the UI mode type to a type string. Only the normal mode consults isTablet, and a
     * missing service or an unlisted mode gives unknown.
     */
    public static String getType(@NonNull Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager == null) {
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, "Device detection error");
            }
            return TYPE_UNKNOWN;
        }

        switch (uiModeManager.getCurrentModeType()) {
            case Configuration.UI_MODE_TYPE_CAR: {
                return DeviceUtils.TYPE_CAR;
            }
            case Configuration.UI_MODE_TYPE_DESK: {
                return DeviceUtils.TYPE_DESKTOP;
            }
            case Configuration.UI_MODE_TYPE_NORMAL: {
                if (DeviceUtils.isTablet(context)) {
                    return DeviceUtils.TYPE_TABLET;
                }
                return DeviceUtils.TYPE_PHONE;
            }
            case Configuration.UI_MODE_TYPE_TELEVISION: {
                return DeviceUtils.TYPE_TV;
            }
            case Configuration.UI_MODE_TYPE_WATCH: {
                return DeviceUtils.TYPE_WATCH;
            }
            case Configuration.UI_MODE_TYPE_VR_HEADSET: {
                return DeviceUtils.TYPE_VR;
            }
            default: {
                return DeviceUtils.TYPE_UNKNOWN;
            }
        }
    }

    /**
     * A null context returns the fixed EMULATOR_HASH constant instead of hashing, so callers still
     * get a 32-character value.
     */
    public static String getHashedId(Context context) {
        if (context == null) {
            return EMULATOR_HASH;
        }
        String id = DeviceUtils.getId(context);
        return DataUtils.md5Creator(id);
    }

    public static String getDeviceModel() {
        return DeviceName.getDeviceName();
    }

    /**
     * The context is unused; the value comes straight from Build.SERIAL.
     */
    public static String getSerial(@NonNull Context context) {
        return android.os.Build.SERIAL;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Compares the build fingerprint, model, manufacturer, brand, device and product strings
     * against emulator markers. A single match is enough.
     */
    private static boolean isEmulator() {
        //noinspection ConstantConditions
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Source-only annotation for lint, limiting String parameters to the listed type constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TYPE_CAR, TYPE_DESKTOP, TYPE_PHONE, TYPE_TABLET, TYPE_UNKNOWN, TYPE_VR, TYPE_WATCH})
    public @interface DeviceType {
    }
}
