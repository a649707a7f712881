/*
 * Returns the SDK's fixed version label; the context is unused.
 */
package renbefen.cloud.utils;

import android.content.Context;
import android.support.annotation.NonNull;

public class SDKUtils {
    public static String getVersion(@NonNull Context context) {
        return "AN_1.2.98";
    }
}
