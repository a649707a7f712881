/*
 * Fetches an app's consent form settings in the background and hands the parsed result, or a
 * failure message, back on the main thread. run() builds the rules URL from the app id and the
 * device locale, posts the request, parses the reply into ConsentFormData and posts a callback
 * through a main-looper Handler. Every failure ends as one onFormDataLoadingFailed call: null
 * builder values, network errors, non-200 responses and malformed JSON.
 */
package renbefen.cloud.consent;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import renbefen.cloud.Mobster;
import renbefen.cloud.utils.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

class ConsentFormReceiver implements Runnable {
    private static final String GET_FORM_RULE = "/app/gdpr/rules";

   private Builder builder;

    private ConsentFormReceiver(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void run() {
        // The Handler is bound to the main looper, so listener callbacks run on the UI thread even
        // though run() executes on an executor thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        try {
            final ConsentFormData formData = ConsentFormData.parse(makeRequest(createRequestUrl(builder.context, builder.appId)));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(builder.listener != null) builder.listener.onFormDataLoadingSuccesfull(formData);
                }
            });
        } catch (final Exception e) {
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(builder.listener != null) builder.listener.onFormDataLoadingFailed(e.getMessage());
                    }
                });
            } catch (Exception x) {
            }
        }
    }

    /**
     * Sends a POST with no body and returns the reply as UTF-8 text only for code 200. Any other
     * code or exception is logged in debug mode and ends in IllegalArgumentException, so callers
     * never receive null.
     */
    private String makeRequest(String url) {
        HttpURLConnection connection = null;
        String result = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection != null) {
                // Asks the server not to keep the connection alive, matching the disconnect in the
                // finally block.
                connection.addRequestProperty("Connection", "close");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    // The reply is copied in 1 KB chunks until read returns -1 at the end of the
                    // stream.
                    while (-1 != (n = inputStream.read(buf))) {
                        baos.write(buf, 0, n);
                    }
                    result = baos.toString("UTF-8");
                } else {
                    String head = null;
                    // For a 204 reply, the X-NFR-0 header value is passed to
                    // Mobster.getErroMessage for the debug log; any other code logs only the
                    // number.
                    if(responseCode == 204){
                        Map<String, List<String>> responseHeader = connection.getHeaderFields();
                        head = readErrorHeader(responseHeader);
                        if(Mobster.getSdkMode() == Mobster.DEBUG) Log.d(Mobster.TAG, "Error header : " + Mobster.getErroMessage(head));
                    }else {
                        if(Mobster.getSdkMode() == Mobster.DEBUG) Log.d(Mobster.TAG, "Error response code " + responseCode);
                    }
                }
            }
        } catch (Exception e) {
            if(Mobster.getSdkMode() == Mobster.DEBUG) Log.d(Mobster.TAG, getClass().getSimpleName(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        if(result == null) throw new IllegalArgumentException();
        return result;
    }

    /**
     * Returns the first value of the X-NFR-0 header, or null when the header is absent.
     */
    private String readErrorHeader(Map<String, List<String>> responseHeader) {
        String result = null;
        if (responseHeader.containsKey("X-NFR-0")) {
            result = responseHeader.get("X-NFR-0").get(0);
        }
        return result;
    }

    /**
     * Example: app id "abc" gives CONSENT_URL + "/app/gdpr/rules?app_id=abc&lang=" plus the locale
     * string, with both values URL-encoded by appendQueryParameter. A null context or app id
     * throws before any request is made.
     */
    private String createRequestUrl(Context context, String appId) {
        if (context == null) throw new IllegalArgumentException();
        if (appId == null) throw new IllegalArgumentException();
        return Uri.parse(Mobster.CONSENT_URL + GET_FORM_RULE).buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("lang", OSUtils.getLocale(context))
                .toString();
    }

    interface Listener {
        void onFormDataLoadingSuccesfull(ConsentFormData data);
        void onFormDataLoadingFailed(String msg);
    }

    static final class Builder {
        private Context context;
        private String appId;
        private Listener listener;


        Builder withListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        ConsentFormReceiver build() {
            return new ConsentFormReceiver(this);
        }
    }
}
