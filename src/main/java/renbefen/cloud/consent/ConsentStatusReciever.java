/*
 * Fetches the user's consent status from the server on whatever thread runs it, and reports the
 * result on the main thread. run() builds a URL that carries the app id. It serializes the hashed
 * device id and the locally stored status as JSON, encrypts that with the SDK secret key, POSTs
 * it, and reads the integer "status" field from the reply. Each exception thrown along that path,
 * including one for a null app id or context, is turned into a failure callback. Instances are
 * made only through the nested Builder, and the listener may be left unset.
 */
package renbefen.cloud.consent;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import renbefen.cloud.Mobster;
import renbefen.cloud.utils.DataUtils;
import renbefen.cloud.utils.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ConsentStatusReciever implements Runnable {

    /**
     * Appended to Mobster.API_URL, with the app id added as the app_id query parameter.
     */
    private static final String GET_STATUS_RULE = "/app/gdpr/status";
    private String appId;
    private Context context;
    /**
     * Never null after construction, because the constructor substitutes a listener that ignores
     * both callbacks, so run() calls it without checks.
     */
    private StatusRecieverListener listener;

    /**
     * build() checks nothing, so a missing app id or context only surfaces when run() executes and
     * reports a failure.
     */
    static final class Builder {

        private String appId;
        private StatusRecieverListener listener;
        private Context context;

        Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        Builder withListener(StatusRecieverListener listener) {
            this.listener = listener;
            return this;
        }

        Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        ConsentStatusReciever build() {
            return new ConsentStatusReciever(this);
        }

    }

    private ConsentStatusReciever(Builder builder) {
        this.appId = builder.appId;
        this.context = builder.context;
        if (builder.listener != null) {
            this.listener = builder.listener;
        } else {
            this.listener = new StatusRecieverListener() {
                @Override
                public void onStatusReceicedFailed(String message) {

                }

                @Override
                public void onStatusReceivedSuccesful(int status) {

                }
            };
        }
    }

    @Override
    public void run() {
        // Both callbacks are posted through a main-looper Handler, so the listener runs on the
        // main thread no matter which thread calls run().
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            String url = createRequestUrl(appId);
            String body = createRequestData(context);
            // The request body is the encrypted bytes, not the JSON text.
            byte[] encrypted = DataUtils.encrypt(Mobster.getSecretKey(), body);
            String response = makePostConsentRequest(url, encrypted);
            final int status = parseConsentStatus(response);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusReceivedSuccesful(status);
                }
            });
        } catch (final Exception e) {
            // Logging happens only in DEBUG mode.
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, getClass().getSimpleName(), e);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The message can be null, for example for the bare IllegalArgumentException
                    // thrown by makePostConsentRequest or parseConsentStatus.
                    listener.onStatusReceicedFailed(e.getMessage());
                }
            });
        }
    }

    /**
     * A null response or a reply without an integer "status" field throws, and run() reports that
     * as a failure.
     */
    private int parseConsentStatus(String response)
            throws JSONException, IllegalArgumentException {
        if (response == null) {
            throw new IllegalArgumentException();
        }
        // CRLF pairs are removed before parsing, so a reply of {"status":1} followed by CRLF
        // yields 1.
        response = response.replaceAll("\\r\\n", "");
        return new JSONObject(response).getInt("status");
    }

    /**
     * With app id abc the result is API_URL + "/app/gdpr/status?app_id=abc", and Uri.Builder
     * percent-encodes the value.
     */
    private String createRequestUrl(String appId) throws IllegalArgumentException {
        if (appId == null) {
            throw new IllegalArgumentException("AppId must be non null");
        }
        return Uri.parse(Mobster.API_URL + GET_STATUS_RULE)
                .buildUpon()
                .appendQueryParameter("app_id", appId)
                .toString();
    }

    /**
     * The body has two keys, uid (the hashed device id) and status (the status stored locally
     * through ConsentData). A null context throws before any network work starts.
     */
    private String createRequestData(Context context)
            throws JSONException, IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        JSONObject json = new JSONObject();
        json.put("uid", DeviceUtils.getHashedId(context));
        json.put("status", ConsentData.getUserStatus(context));
        return json.toString();
    }

    /**
     * Returns the body only for HTTP 200. Exceptions raised while connecting or reading are
     * caught, logged in DEBUG mode and dropped, so they never reach the caller as IOException,
     * only as the bare IllegalArgumentException at the end.
     */
    private String makePostConsentRequest(String url, byte[] message) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            String response = null;
            urlConnection = (HttpURLConnection) new URL(url)
                    .openConnection();
            // Connection: close asks the server not to keep the socket alive, and disconnect() in
            // finally releases it on every exit, including the successful return.
            urlConnection.addRequestProperty("Connection", "close");
            urlConnection.addRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(message);
            outputStream.flush();
            // The body must be written and the stream closed before getResponseCode(), which
            // completes the request and waits for the reply.
            outputStream.close();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads in 1 KB chunks until read() returns -1, then decodes the collected bytes
                // as UTF-8.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                response = baos.toString("UTF-8");
            } else if (responseCode == 204) {
                // A 204 has no body. The server's reason, if any, arrives in the X-NFR-0 header
                // and is only logged.
                Map<String, List<String>> map = urlConnection.getHeaderFields();
                String errorHeaderCode = readErrorHeader(map);
                if (Mobster.getSdkMode() == Mobster.DEBUG) {
                    Log.d(Mobster.TAG, "Error header : "
                            + Mobster.getErroMessage(errorHeaderCode));
                }
            } else {
                if (Mobster.getSdkMode() == Mobster.DEBUG) {
                    Log.d(Mobster.TAG, "Error response code "
                            + responseCode);
                }
            }
            // Any response other than 200 ends in the exception below
            if (response != null) {
                return response;
            }
        } catch (Exception e) {
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, getClass().getSimpleName(), e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns the first value of X-NFR-0, or null when the map has no entry under that exact key.
     */
    private String readErrorHeader(Map<String, List<String>> map) {
        if (map.containsKey("X-NFR-0")) {
            List<String> list = map.get("X-NFR-0");
            return list.get(0);
        } else {
            return null;
        }
    }

}
