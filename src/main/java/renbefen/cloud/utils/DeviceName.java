/*
 * Returns a device label from the platform's build manufacturer and model, joining them with a
 * space unless the model already begins with the manufacturer.
 */
package renbefen.cloud.utils;

import android.os.Build;

import java.util.Locale;

public class DeviceName {

    /**
     * Manufacturer and model, e.g. "Xiaomi Mi 9"; the model alone when it already starts with the
     * manufacturer, e.g. "Samsung SM-G960F" stays as it is.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null) return manufacturer;
        // A fixed locale keeps the case-insensitive prefix test the same under any device
        // language.
        if (manufacturer == null || model.toLowerCase(Locale.ENGLISH)
                .startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
