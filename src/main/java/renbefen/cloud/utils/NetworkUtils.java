/*
 * Reads network details from the connectivity, Wi-Fi and telephony services and returns them as
 * strings. getConnectionType classifies the active network as wifi, a mobile generation or
 * unknown, and checkVpn reports whether a VPN network is up. The Wi-Fi getters share one pattern:
 * they return a WifiInfo field only while the Wi-Fi network is connected. The telephony getters
 * expose SIM and network operator codes and the carrier name. The methods keep no state, and most
 * return null or false instead of throwing when the context or a service is missing;
 * getConnectionType dereferences its context directly.
 */
package renbefen.cloud.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.telephony.TelephonyManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NetworkUtils {

    public static final String CONNECTION_UNKNOWN = "unknown";
    public static final String CONNECTION_MOBILE_UNKNOWN = "?G";
    public static final String CONNECTION_MOBILE_2G = "2G";
    public static final String CONNECTION_MOBILE_3G = "3G";
    public static final String CONNECTION_MOBILE_4G = "4G";
    public static final String CONNECTION_WIFI = "wifi";

    /**
     * Requires ACCESS_NETWORK_STATE at runtime; the lint suppressions only silence the warning.
     * The outcome depends on the active network's type and, for plain mobile, on its radio
     * subtype.
     */
    @SuppressLint("MissingPermission")
    public static String getConnectionType(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return CONNECTION_UNKNOWN;
        }

        @SuppressLint("MissingPermission") NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo == null) {
            return CONNECTION_UNKNOWN;
        }

        switch (networkInfo.getType()) {
            // DUN mobile connections are reported as mobile of unknown generation, without
            // inspecting a subtype.
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return CONNECTION_MOBILE_UNKNOWN;
            case ConnectivityManager.TYPE_MOBILE:
                // The subtype is a TelephonyManager NETWORK_TYPE constant. For example,
                // NETWORK_TYPE_HSPAP maps to 3G and NETWORK_TYPE_LTE to 4G.
                int networkType = networkInfo.getSubtype();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return CONNECTION_MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return CONNECTION_MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return CONNECTION_MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return CONNECTION_MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return CONNECTION_MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return CONNECTION_MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return CONNECTION_MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return CONNECTION_MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return CONNECTION_MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return CONNECTION_MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return CONNECTION_MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return CONNECTION_MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return CONNECTION_MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return CONNECTION_MOBILE_4G;
                    // Unknown
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    // The default also catches radio types the switch does not list, so they
                    // report ?G until a case is added for them.
                    default:
                        return CONNECTION_MOBILE_UNKNOWN;
                }
            case ConnectivityManager.TYPE_WIFI:
                return CONNECTION_WIFI;
            // Bluetooth and WiMAX get the same result as any unlisted network type.
            case ConnectivityManager.TYPE_BLUETOOTH:
                return CONNECTION_UNKNOWN;
            case ConnectivityManager.TYPE_WIMAX:
                return CONNECTION_UNKNOWN;
            default:
                return CONNECTION_UNKNOWN;
        }
    }

    /**
     * On Lollipop and later, asks for the VPN network directly. Earlier versions scan every
     * network and use the first VPN entry found. Any exception, including a SecurityException from
     * a missing permission, is swallowed and reported as false.
     */
    @SuppressWarnings("MissingPermission")
    public static boolean checkVpn(Context context) {
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NetworkInfo vpnInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                // A null result means no VPN network is known, and control falls through to the
                // final false.
                if (vpnInfo != null) {
                    return vpnInfo.isConnectedOrConnecting();
                }
            } else {
                @SuppressLint("MissingPermission") NetworkInfo[] activeNetworks = cm.getAllNetworkInfo();
                if (activeNetworks == null) {
                    return false;
                }

                for (NetworkInfo netInfo : activeNetworks) {
                    @SuppressWarnings("deprecation") boolean isVpnFlag = netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_VPN;
                    if (isVpnFlag) {
                        return netInfo.isConnectedOrConnecting();
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Returns the Wi-Fi signal strength in dBm as a decimal string, such as "-55", only while
     * Wi-Fi is connected; otherwise it returns null.
     */
    @SuppressWarnings("MissingPermission")
    @Nullable
    public static String getRSSI(Context context) {
        if (context == null) {
            return null;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return null;
        }

        // Queries the Wi-Fi network specifically, not the active network, so a connected Wi-Fi is
        // reported even when another network is the default.
        @SuppressWarnings("deprecation")
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // The WifiManager comes from the application context, so it cannot hold a reference to
            // a shorter-lived context.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager == null) {
                return null;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            return wifiInfo != null ? String.valueOf(wifiInfo.getRssi()) : null;
        }

        return null;
    }

    /**
     * Uses the same connected-Wi-Fi check as getRSSI. WifiInfo.getSSID usually wraps the name in
     * double quotes, and may return a placeholder when the app lacks location access.
     */
    @SuppressWarnings("MissingPermission")
    @Nullable
    public static String getSSID(Context context) {
        if (context == null) {
            return null;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return null;
        }

        @SuppressWarnings("deprecation")
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetwork != null && activeNetwork.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager == null) {
                return null;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            return wifiInfo != null ? wifiInfo.getSSID() : null;
        }

        return null;
    }

    /**
     * Returns the access point's BSSID under the same connected-Wi-Fi condition, or null
     * otherwise.
     */
    @SuppressWarnings("MissingPermission")
    public static String getBSSID(Context context) {
        if (context == null) {
            return null;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return null;
        }

        @SuppressWarnings("deprecation")
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetwork != null && activeNetwork.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager == null) {
                return null;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            return wifiInfo != null ? wifiInfo.getBSSID() : null;
        }
        return null;
    }

    /**
     * Returns WifiInfo's integer network ID as a string, such as "3", or null when Wi-Fi is not
     * connected. The platform reports -1 when no configured network applies.
     */
    @SuppressWarnings("MissingPermission")
    public static String getNetworkId(Context context) {
        if (context == null) {
            return null;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return null;
        }

        @SuppressWarnings("deprecation")
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetwork != null && activeNetwork.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager == null) {
                return null;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            return wifiInfo != null ? String.valueOf(wifiInfo.getNetworkId()) : null;
        }
        return null;
    }

    /**
     * Returns the link speed in Mbps as a string, such as "72", under the same Wi-Fi condition.
     */
    @SuppressWarnings("MissingPermission")
    public static String getLinkSpeed(Context context) {
        if (context == null) {
            return null;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return null;
        }

        @SuppressWarnings("deprecation")
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetwork != null && activeNetwork.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager == null) {
                return null;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            return wifiInfo != null ? String.valueOf(wifiInfo.getLinkSpeed()) : null;
        }
        return null;
    }

    /**
     * Returns the SIM's MCC+MNC code only when the SIM state is READY. An absent, locked or
     * loading SIM gives null.
     */
    @SuppressWarnings("MissingPermission")
    public static String getSimOperatorId(Context context) {
        if (context == null) {
            return null;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return telephonyManager.getSimOperator();
        }
        return null;
    }

    /**
     * Uses the name of the network the device is registered on, not the SIM's provider, so the two
     * can differ while roaming. It may be empty when the device is not registered.
     */
    public static String getCarrierName(Context context) {
        if (context == null) {
            return null;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager != null) ? telephonyManager.getNetworkOperatorName() : null;
    }

    /**
     * Returns only the MNC part of the registered network's numeric code by dropping the three MCC
     * digits. For example, "12345" gives "45".
     */
    public static String getOperatorId(Context context) {
        if (context == null) {
            return null;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierId;

        if (telephonyManager != null) {
            carrierId = telephonyManager.getNetworkOperator();
            // Size of String "MCC/MNC" is >= 3 and first 3 symbols is MCC
            if (carrierId != null && !carrierId.isEmpty() && carrierId.length() > 3) {
                return carrierId.substring(3);
            }
        }

        return null;
    }

    /**
     * Source-only annotation for lint, listing the strings getConnectionType can return.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CONNECTION_UNKNOWN, CONNECTION_MOBILE_UNKNOWN, CONNECTION_MOBILE_2G, CONNECTION_MOBILE_3G, CONNECTION_MOBILE_4G, CONNECTION_WIFI})
    public @interface ConnectionType {
    }
}
