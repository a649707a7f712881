/*
 * Base of the banner data requests. Subclasses give the path and may add fields, while run()
 * builds the JSON of device, app, ad-id, location and consent facts, posts it and hands the parsed
 * BannerData to the listener. createRequestUrl and makeDataRequest are shared with
 * PostRequestDataSender. A builder collects the context, banner hash, type and listener before
 * build(). run() does blocking network I/O, so it belongs on a worker thread, and any exception on
 * the way becomes the failure call.
 */
package renbefen.cloud.runnables;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import renbefen.cloud.Mobster;
import renbefen.cloud.consent.ConsentManager;
import renbefen.cloud.data.BannerData;
import renbefen.cloud.enums.BannerType;
import renbefen.cloud.interfaces.OnBannerLoadingListener;
import renbefen.cloud.utils.DataUtils;
import renbefen.cloud.utils.DateUtils;
import renbefen.cloud.utils.DeviceUtils;
import renbefen.cloud.utils.NetworkUtils;
import renbefen.cloud.utils.OSUtils;
import renbefen.cloud.utils.PublisherUtils;
import renbefen.cloud.utils.SDKUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A banner data request that can be cancelled. run() posts the device's facts, encrypted with the
 * SDK secret key, and ends with one listener call on the main thread: onBannerParamsLoaded for a
 * 200 answer that parses, onBannerDataLoadingFailed otherwise. A cancelled request calls neither.
 */
public abstract class CancellablePostRequest implements Runnable {

    private final Context context;
    private final String bannerHash;
    private final BannerType bannerType;
    private final OnBannerLoadingListener listener;
    /**
     * Volatile because cancel() and run() run on different threads. It is checked before the
     * request and again in the main-thread post, so a cancel during the request still stops the
     * callback.
     */
    private volatile boolean cancelled = false;

    CancellablePostRequest(Builder<?> builder) {
        this.context = builder.context;
        this.bannerHash = builder.bannerHash;
        this.bannerType = builder.bannerType;
        this.listener = builder.listener;
    }

    /**
     * Does not interrupt a request already sent. It only keeps the request from starting and the
     * listener from being called.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Path of the request under BASE_URL/PROTOCOL_VERSION, e.g. "/banner".
     */
    abstract String getPath();

    /**
     * Lets a subclass add its own fields to the request.
     */
    void addRequestData(JSONObject jsonObject) throws JSONException {
    }

    @Override
    public void run() {
        // Created on the worker thread but bound to the main looper, so the post below runs on the
        // UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        BannerData data = null;
        try {
            // An early cancel also skips the post, so no main-thread work is queued.
            if (cancelled) return;
            String response = makeDataRequest(createRequestUrl(getPath()),
                    DataUtils.encrypt(Mobster.getSecretKey(), createDataRequest().toString()));
            // A non-200 answer gives null. Whether parsing throws or yields null, bannerData stays
            // null and the listener gets the failure call.
            if (response != null) data = BannerData.parse(response);
        } catch (Exception e) {
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, getClass().getSimpleName(), e);
            }
        }
        // A final copy for the anonymous Runnable, which can only capture effectively final
        // locals.
        final BannerData bannerData = data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // cancelled is read again because cancel() may have come while the request was in
                // flight.
                if (cancelled || listener == null) return;
                if (bannerData != null) {
                    listener.onBannerParamsLoaded(bannerData);
                } else {
                    listener.onBannerDataLoadingFailed();
                }
            }
        });
    }

    /**
     * Used by every post, so the app id check guards them all.
     */
    static String createRequestUrl(String path) {
        if (Mobster.getAppIdentifier() == null) {
            throw new IllegalArgumentException("AppId must be non null");
        }
        // For path "/banner" and app id "demo-app" this gives
        // BASE_URL/PROTOCOL_VERSION/banner?app_id=demo-app, with the id encoded by Uri.Builder.
        return Uri.parse(Mobster.BASE_URL + "/" + Mobster.PROTOCOL_VERSION + path)
                .buildUpon()
                .appendQueryParameter("app_id", Mobster.getAppIdentifier())
                .toString();
    }

    /**
     * Returns the body of a 200 answer, or null for any other answer. A 204 answer's X-NFR-0
     * code is logged by name in DEBUG mode.
     */
    static String makeDataRequest(String url, byte[] message) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Asks the server not to keep the socket open, matching the disconnect in finally.
            urlConnection.addRequestProperty("Connection", "close");
            urlConnection.addRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // The body is written as raw encrypted bytes, and no Content-Type is set.
            urlConnection.connect();
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(message);
            outputStream.flush();
            outputStream.close();
            // Blocks until the server answers. Socket-level failures throw IOException to the
            // caller.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Reads in 1 KB chunks until end of stream, so a body of any size is collected.
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                // Decoded as UTF-8 whatever charset the answer declares.
                return baos.toString("UTF-8");
            }
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                if (responseCode == 204) {
                    Log.d(Mobster.TAG, "Error header : "
                            + Mobster.getErroMessage(urlConnection.getHeaderField("X-NFR-0")));
                } else {
                    Log.d(Mobster.TAG, "Error response code " + responseCode);
                }
            }
            // Any code but 200 ends here, including other 2xx codes.
            return null;
        } finally {
            if (urlConnection != null) {
                // Runs on every path, including a thrown exception, so the connection is always
                // released.
                urlConnection.disconnect();
            }
        }
    }

    private JSONObject createDataRequest() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The key that holds the banner hash comes from the banner type, so different types send
        // the hash under different names.
        jsonObject.put(bannerType.getKey(), bannerHash);
        jsonObject.put("type", bannerType.getType());
        jsonObject.put("uid", DeviceUtils.getHashedId(context));
        jsonObject.put("os", "android");
        jsonObject.put("os_version", OSUtils.getOSVersion());
        jsonObject.put("lang", OSUtils.getLocale(context));
        jsonObject.put("langs", OSUtils.getLocales(context));
        jsonObject.put("sdk", SDKUtils.getVersion(context));
        jsonObject.put("device_type", DeviceUtils.getType(context));
        jsonObject.put("model", DeviceUtils.getDeviceModel());
        jsonObject.put("manufacturer", DeviceUtils.getManufacturer());
        jsonObject.put("con", NetworkUtils.getConnectionType(context));
        jsonObject.put("carrier", NetworkUtils.getCarrierName(context));
        jsonObject.put("operator", NetworkUtils.getOperatorId(context));
        jsonObject.put("vpn", NetworkUtils.checkVpn(context));
        jsonObject.put("package", PublisherUtils.getPackageName(context));
        jsonObject.put("app_version", PublisherUtils.getAppVersionName(context));
        jsonObject.put("app_build", PublisherUtils.getAppVersionBuild(context));
        jsonObject.put("time", OSUtils.getCurrentTime());
        jsonObject.put("timezone", OSUtils.getCurrentTimeZone());
        jsonObject.put("t", DateUtils.getCurrentTimeStamp());
        jsonObject.put("gaid", Mobster.getGoogleAdId());
        jsonObject.put("gaid_limited", Mobster.isGoogleAdLimited());
        // Without a location the three keys are left out entirely rather than sent as null.
        if (Mobster.isHasLocation()) {
            jsonObject.put("lat", Mobster.getLatitude());
            jsonObject.put("lon", Mobster.getLongitude());
            jsonObject.put("accuracy", Mobster.getAccuracy());
        }
        // Read at request time, so a choice made in the consent form affects only requests built
        // after it.
        jsonObject.put("consent", ConsentManager.getInstance(context).getSessionConsentStasus());
        // Called last, so a subclass field can overwrite a base field with the same key.
        addRequestData(jsonObject);
        return jsonObject;
    }

    /**
     * Shared setters of the request builders; each returns the concrete builder so calls chain in
     * any order.
     */
    public abstract static class Builder<B extends Builder<B>> {
        /**
         * Nothing has a default. A never-set type stays null, makes createDataRequest throw, and
         * run() reports failure.
         */
        private Context context;
        private String bannerHash;
        private BannerType bannerType;
        private OnBannerLoadingListener listener;

        /**
         * Each concrete builder returns this, so the shared setters keep the subclass type in a
         * chain that also calls setReloadData.
         */
        abstract B self();

        public B setContext(Context context) {
            this.context = context;
            return self();
        }

        public B setBannerHash(String bannerHash) {
            this.bannerHash = bannerHash;
            return self();
        }

        public B setBannerType(BannerType bannerType) {
            this.bannerType = bannerType;
            return self();
        }

        public B setListener(OnBannerLoadingListener listener) {
            this.listener = listener;
            return self();
        }
    }
}
