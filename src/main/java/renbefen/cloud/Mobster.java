/*
 * Holds process-wide SDK state in static fields: the app identifier and secret key, the
 * advertising id, the last known location, the debug or release mode, and a table of result-code
 * names. An app calls registerApp(context), chains setAppIdentifier and setSecretKey, then calls
 * init() to publish that configuration. Until init() runs, getAppIdentifier, getSecretKey and
 * getGoogleAdId return null. The advertising id is fetched on a background thread started by
 * registerApp and is read under the Mobster class lock. newUserData collects user attributes into
 * JSON, and send() posts them on a new thread, but only once an app identifier has been published.
 */
package renbefen.cloud;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import renbefen.cloud.runnables.PostRequestDataSender;
import renbefen.cloud.utils.AdvertisingIdClient;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Mobster {
    public final static String PROTOCOL_VERSION = "v4";

    private Mobster() {
    }

    //region location

    /**
     * Latitude of the last known location
     */
    private static double latitude;
    /**
     * Longitude of the last known location
     */
    private static double longitude;

    /**
     * Set true only by setLocation or a successful getLocation, and never cleared; until then
     * latitude, longitude and accuracy read 0.
     */
    private static boolean hasLocation;

    /**
     * Accuracy of location
     */
    private static double accuracy;

    public static boolean isHasLocation() {
        return hasLocation;
    }

    public static double getAccuracy() {
        return accuracy;
    }

    public static double getLatitude() {
        return latitude;
    }

    public static double getLongitude() {
        return longitude;
    }

    /**
     * Overwrites any location stored by getLocation with the fix the caller supplies.
     */
    public static void setLocation(@NonNull Location location) {
        hasLocation = true;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
    }

    /**
     * Fills the location fields from the provider's last cached fix without requesting a new one.
     * It returns quietly, keeping the previous values, when permission, the service, a provider or
     * a cached fix is missing.
     */
    public static void getLocation(@NonNull Context context) {
        // Either coarse or fine location permission is enough to proceed.
        if (!checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                !checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The missing-permission message is logged only in DEBUG mode.
            if (getSdkMode() == DEBUG)
                Log.d(TAG, "Location permission is not registered in manifest.xml");
            return;
        }

        LocationManager locationManager = (LocationManager) context.
                getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        // With enabledOnly set to false, the best matching provider is returned even if it is
        // disabled, so its last known fix may be old or absent.
        String providerName = locationManager.getBestProvider(new Criteria(), false);
        if (providerName == null) return;
        Location location = locationManager.getLastKnownLocation(providerName);
        if (location == null) return;
        hasLocation = true;
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        accuracy = location.getAccuracy();
    }

    private static boolean checkPermission(Context context, String permission) {
        if (context == null) return false;
        // checkCallingOrSelfPermission also reports granted when this app itself holds the
        // permission, not only when an IPC caller does.
        return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    //endregion

    public static final int DEBUG = 0;
    public static final int RELEASE = 1;

    /**
     * This is a source-only annotation, so lint can check that callers pass DEBUG or RELEASE;
     * setSdkMode still accepts any int because its parameter is not annotated.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DEBUG, RELEASE})
    public @interface SdkMode {}

    /**
     * Each endpoint can be overridden through a JVM system property; the second argument is the
     * fallback.
     */
    public final static String BASE_URL = System.getProperty("mobster.base_url", "https://ads.example");
    public final static String API_URL = System.getProperty("mobster.api_url", "https://api.example");
    public final static String CONSENT_URL = System.getProperty("mobster.consent_url", "https://consent.example");

    /**
     * Log tag
     */
    public final static String TAG = "Mobster SDK";

    /**
     * Error message names by result code
     */
    private static HashMap<String, String> errorHeaders = new HashMap<>();

    static {
        // Keys are result codes stored as strings, so lookups must pass "2", not the integer 2.
        errorHeaders.put("-1", "RESULT_PARSE_HANDLER_PARAMS_FAIL");
        errorHeaders.put("0", "RESULT_MOBILE_REQUEST");
        errorHeaders.put("1", "RESULT_NOT_MOBILE_REQUEST");
        errorHeaders.put("2", "RESULT_NOT_FOUND_PLACE");
        errorHeaders.put("3", "RESULT_DOMAIN_VERIVICATION");
        errorHeaders.put("4", "RESULT_NOT_FOUND_ROTATION");
        errorHeaders.put("5", "RESULT_NOT_FOUND_ROTATION_BLOCK ");
        errorHeaders.put("6", "RESULT_NOT_FOUND_CLICK_STATS\t");
        errorHeaders.put("7", "RESULT_PRELEAD_ALREADY_TAKEN");
        errorHeaders.put("8", "RESULT_LEAD_ALREADY_TAKEN");
        errorHeaders.put("9", "RESULT_LEAD_ROLLBACK_ALREADY_TAKEN");
        errorHeaders.put("10", "RESULT_NOT_FOUND_ROTATION_BLOCK_SHOW_LIMIT");
        errorHeaders.put("11", "RESULT_NOT_FOUND_ROTATION_BLOCK_SHOW_DELAY");
        errorHeaders.put("12", "RESULT_NOT_FOUND_ROTATION_BLOCK_DELAY_ACG");
        errorHeaders.put("13", "RESULT_BOT");
        errorHeaders.put("14", "RESULT_NOT_FOUND_PROJECT");
        errorHeaders.put("15", "RESULT_NOT_FOUND_NO_AD");
        errorHeaders.put("16", "RESULT_NOT_FOUND_FORMAT");
        errorHeaders.put("17", "RESULT_NOT_FOUND_POINT");
        errorHeaders.put("18", "RESULT_NOT_FOUND_APP_HASH");
        errorHeaders.put("19", "RESULT_NOT_FOUND_PARAM_LANG");
        errorHeaders.put("20", "RESULT_NOT_FOUND_PARAM_CONTYPE");
        errorHeaders.put("21", "RESULT_NOT_FOUND_INCORRECT_DEVICE");
        errorHeaders.put("22", "RESULT_NOT_FOUND_INCORRECT_OSRELATION");
        errorHeaders.put("23", "RESULT_PARSE_ERROR");
    }

    /**
     * Defaults to RELEASE, which suppresses debug-only logs such as the location permission
     * message.
     */
    private static int sdkMode = RELEASE;

    public static int getSdkMode() {
        return sdkMode;
    }

    public static void setSdkMode(int sdkMode) {
        Mobster.sdkMode = sdkMode;
    }

    public static String getSecretKey() {
        if (appData != null)
            return appData.secretKey;
        return null;
    }

    public static String getAppIdentifier() {
        if (appData != null)
            return appData.appIdentifier;
        return null;
    }

    /**
     * Example: "2" gives RESULT_NOT_FOUND_PLACE, while an unknown code such as "24" gives null.
     */
    public static String getErroMessage(String erroCode) {
        if (errorHeaders.containsKey(erroCode)) {
            return errorHeaders.get(erroCode);
        }
        return null;
    }

    /**
     * Logs only the class name and the exception's toString at error level, without the stack
     * trace.
     */
    public static void Log(Class cl, Exception e) {
        Log.e(TAG, String.format("Class : %s \n Exception : %s", cl.getName(), e.toString()));
    }

    //region initializing data

    /**
     * Current initialized data instance
     */
    private static MobsterInitializer appData;

    /**
     * Builder for the app configuration. Its setters return this for chaining, and nothing is
     * visible to Mobster until init() is called.
     */
    public static class MobsterInitializer {
        /**
         * Identifier of the app
         */
        private String appIdentifier;
        /**
         * Google advertising id
         */
        private String googleAdId;
        /**
         * This is a boolean to determine the user’s choice for interest-based ads, or not.
         */
        private boolean isGoogleAdLimited;
        private String secretKey;

        /**
         * Instances come only from registerApp, and the lookup thread starts as soon as the
         * builder is created, whether or not init() is ever called.
         */
        private MobsterInitializer(Context context) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        // Both fields are written under the Mobster class lock, the same lock the
                        // synchronized static getters take, so readers see them as a pair.
                        synchronized (Mobster.class) {
                            googleAdId = adInfo.getId();
                            isGoogleAdLimited = adInfo.isLimitAdTrackingEnabled();
                        }
                    } catch (Exception e) {
                        // If the lookup fails, the id stays null and the limit flag stays false.
                        android.util.Log.d(Mobster.TAG, getClass().getSimpleName(), e);
                    }
                }
            }).start();
        }

        /**
         * Initialize value for unique identifier for app
         *
         * @param appIdentifier identifier of the app
         */
        public MobsterInitializer setAppIdentifier(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        /**
         * Initialize value for secret key
         *
         * @param secretKey secret key
         */
        public MobsterInitializer setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        /**
         * Initialize application with previously set data
         */
        public void init() {
            // Publishes this builder as the global configuration, replacing any earlier one;
            // setter calls made later on the same instance still take effect, because the object
            // is shared.
            appData = this;
        }
    }

    /**
     * Register application
     *
     * @param context - current app context
     * @return <code>MobsterInitializer</code> instance where you can set app data
     */
    public static MobsterInitializer registerApp(Context context) {
        return new MobsterInitializer(context);
    }

    /**
     * Get Google advertising Id.
     *
     * @return googleAdId of the app.
     */
    public synchronized static String getGoogleAdId() {
        // Returns null both before init() and while the background lookup has not yet finished.
        if (appData != null)
            return appData.googleAdId;
        return null;
    }

    /**
     * Limited ad tracking is a setting you can use to indicate that you no longer want
     * Google to collect, share, and use certain information from your device.
     *
     * @return true if Intrested Ad limited.
     */
    public synchronized static boolean isGoogleAdLimited() {
        // Also returns false before init() or before the lookup completes, so "not limited" cannot
        // be told apart from "not yet known".
        if (appData != null)
            return appData.isGoogleAdLimited;
        return false;
    }
    //endregion

    /**
     * A builder for creating custom UserDataSender instance.
     *
     * <p>Methods can be chained like so:</p>
     *
     * <pre class="prettyprint">
     * UserDataSender sender = Mobster.newUserData(context)
     *                 .setAge(21)
     *                 .setSex(MALE)
     *                 .setBirthDate(new Date())
     *                 .setCity("Vinnitsa")
     *                 .setCountry("UA")
     *                 .setInterests("Sport", "Culture", "Gardens", "Music")
     *                 .setLanguage("UA");
     * </pre>
     */
    public static UserDataSender newUserData(Context context) {
        return new UserDataSender(context);
    }

    public static class UserDataSender {
        private Context context;

        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int MALE_TRANSEXUAL = 2;
        public static final int FEMALE_TRANSEXUAL = 3;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {MALE, FEMALE, MALE_TRANSEXUAL, FEMALE_TRANSEXUAL})
        public @interface Sex {}

        /**
         * Accumulates the fields set so far; calling a setter again overwrites its key.
         */
        JSONObject jsonObject;

        private UserDataSender(Context context) {
            this.context = context;
            jsonObject = new JSONObject();
        }

        /**
         * Sets user’s sex
         *
         * @param sex presented by integer. Sex can be only:
         *            <ul><li>0 - male</li>
         *            <li>1 - female</li>
         *            <li>2 - male transsexual</li>
         *            <li>3 - female transsexual</li></ul>
         */
        public UserDataSender setSex(@Sex int sex) {
            try {
                // Values are stored as strings; for example, setSex(FEMALE) stores "sex" as "1".
                jsonObject.put("sex", String.valueOf(sex));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Sets user’s birth date
         *
         * @param date birth date, ignored if null
         */
        public UserDataSender setBirthDate(Date date) {
            if (date != null) {
                try {
                    // Formatted as four-digit year, two-digit month and two-digit day with an
                    // English locale, so the digits are never localized.
                    jsonObject.put("bdate", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        /**
         * Sets user’s age
         *
         * @param age User’s age
         */
        public UserDataSender setAge(int age) {
            // Zero or negative ages are ignored, and any earlier age is kept.
            if (age <= 0) return this;
            try {
                jsonObject.put("age", String.valueOf(age));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Sets user’s interests.
         *
         * @param interests interests
         */
        public UserDataSender setInterests(String... interests) {
            // Example: ("Sport", "Music") is stored as "Sport,Music"; a call with no arguments
            // stores nothing.
            if (interests.length > 0) {
                try {
                    jsonObject.put("interests", TextUtils.join(",", interests));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        /**
         * Sets user’s country.
         *
         * @param country country
         */
        public UserDataSender setCountry(String country) {
            try {
                jsonObject.put("country", country);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Sets user city.
         *
         * @param city City
         */
        public UserDataSender setCity(String city) {
            try {
                jsonObject.put("city", city);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Sets references language.
         *
         * @param language language
         */
        public UserDataSender setLanguage(String language) {
            try {
                jsonObject.put("lang", language);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Sends user data
         */
        public void send() {
            // getAppIdentifier stays null until init() has published a configuration, so send()
            // must follow registerApp(...).init().
            if (Mobster.getAppIdentifier() == null) {
                Log.w(Mobster.TAG, "Please provide applicationId");
                return;
            }
            // The JSON string is built now, so setter calls made after send() do not change this
            // request.
            Thread thread = new Thread(new PostRequestDataSender(context, jsonObject.toString()));
            thread.start();
        }
    }
}
