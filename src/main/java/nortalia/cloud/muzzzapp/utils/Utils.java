/*
 * Reports whether the device has an active network that is both available and connected. It
 * returns false when the connectivity service or the active network is missing, or when the lookup
 * throws. Only the local link is checked, not whether any remote host answers.
 */
package nortalia.cloud.muzzzapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    public static boolean isInternetConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo.isAvailable() && networkInfo.isConnected();
                }
            }
        }catch (Exception ex)
        {
            return false;
        }

        return false;
    }
}
