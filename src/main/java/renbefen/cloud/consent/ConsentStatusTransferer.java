/*
 * Pushes a consent status change to the server on whatever thread runs it. run() builds the URL
 * with the app id, builds a JSON body describing the device, the change type and the status,
 * encrypts it with the SDK secret key and POSTs it. Any exception in those steps, including one
 * for a null app id, is caught in run(). Instances are made only through the nested Builder, and a
 * status that is never set stays 0.
 */
package renbefen.cloud.consent;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import renbefen.cloud.Mobster;
import renbefen.cloud.utils.DataUtils;
import renbefen.cloud.utils.DateUtils;
import renbefen.cloud.utils.DeviceUtils;
import renbefen.cloud.utils.NetworkUtils;
import renbefen.cloud.utils.OSUtils;
import renbefen.cloud.utils.SDKUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's consent status without reporting back. The outcome appears only in logs, and
 * only in DEBUG mode.
 */
class ConsentStatusTransferer implements Runnable {

    /**
     * Same base as the status fetch, with a /set suffix, and the app id is again sent as the
     * app_id query parameter.
     */
    private static final String SET_STATUS_RULE = "/app/gdpr/status/set";
    private final String appId;
    private final Context context;
    private final String type;
    private final int status;

    /**
     * build() requires no setter. A missing app id fails inside run(), and a null type drops the
     * "type" key, since JSONObject.put with a null value removes the mapping.
     */
    static final class Builder {

        private String appId;
        private Context context;
        private String type;
        private int status;

        Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        Builder setType(String type) {
            this.type = type;
            return this;
        }

        Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        ConsentStatusTransferer build() {
            return new ConsentStatusTransferer(this);
        }
    }

    private ConsentStatusTransferer(Builder builder) {
        appId = builder.appId;
        context = builder.context;
        type = builder.type;
        status = builder.status;
    }

    @Override
    public void run() {
        try {
            String url = createRequestUrl(appId);
            String dataRequest = createDataRequest(context, type, status);
            // The response only drives log output, and nothing is returned or called back to a
            // caller.
            makeDataRequest(url, DataUtils.encrypt(Mobster.getSecretKey(), dataRequest));
        } catch (Exception e) {
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, getClass().getSimpleName(), e);
            }
        }
    }

    private String createRequestUrl(String appId) throws IllegalArgumentException {
        if (appId == null) {
            throw new IllegalArgumentException("AppId must be non null");
        }
        return Uri.parse(Mobster.API_URL + SET_STATUS_RULE)
                .buildUpon()
                .appendQueryParameter("app_id", appId)
                .toString();
    }

    /**
     * IOException propagates to run(), and no response body is read. getResponseCode() runs in
     * every mode and completes the exchange, but everything that inspects the code sits inside the
     * DEBUG check.
     */
    private void makeDataRequest(String url, byte[] message) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.addRequestProperty("Connection", "close");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(message);
            outputStream.flush();
            // Closing the stream before getResponseCode() finishes the request body.
            outputStream.close();
            final int responseCode = urlConnection.getResponseCode();
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                if (responseCode == 200) {
                    Log.d(Mobster.TAG, "Status is transfered");
                } else if (responseCode == 204) {
                    Map<String, List<String>> map = urlConnection.getHeaderFields();

                    // On API 24 and above, every header whose name starts with X-NFR- has its
                    // first value logged. Below that level only the generic line that follows is
                    // logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        for (String key : map.keySet()) {
                            // The null check skips the status-line entry, which HttpURLConnection
                            // stores under a null key.
                            if (key != null && key.startsWith("X-NFR-")) {
                                List<String> list = map.get(key);
                                String errroCode = list.get(0);
                                Log.d(Mobster.TAG, "Error : "
                                        + Mobster.getErroMessage(errroCode));
                            }
                        }
                    }
                    Log.d(Mobster.TAG, "Status not transfered");
                } else {
                    Log.d(Mobster.TAG, "Error response " + responseCode);
                }
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * status goes out as text, so a status of 1 is sent as "1". The other values are whatever the
     * helper calls return, and "t" is the current timestamp.
     */
    private String createDataRequest(Context context, String type, int status)
            throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", DeviceUtils.getHashedId(context));
        jsonObject.put("type", type);
        jsonObject.put("con", NetworkUtils.getConnectionType(context));
        jsonObject.put("os", "android");
        jsonObject.put("lang", OSUtils.getLocale(context));
        jsonObject.put("sdk", SDKUtils.getVersion(context));
        jsonObject.put("device_type", DeviceUtils.getType(context));
        jsonObject.put("t", DateUtils.getCurrentTimeStamp());
        jsonObject.put("status", String.valueOf(status));
        return jsonObject.toString();
    }

}
