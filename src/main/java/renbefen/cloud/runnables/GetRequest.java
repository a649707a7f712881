/*
 * Runs a blocking GET of a URL the server gave and reads only the status code, so it belongs on a
 * worker thread.
 */
package renbefen.cloud.runnables;

import android.text.TextUtils;
import android.util.Log;

import renbefen.cloud.Mobster;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain GET of an absolute URL the server gave, such as a show confirmation or a close. A null
 * or empty URL does nothing; the answer is only logged, in DEBUG mode.
 */
public class GetRequest implements Runnable {

    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        // Returns before opening any connection.
        if (TextUtils.isEmpty(url)) return;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.addRequestProperty("Connection", "close");
            urlConnection.setRequestMethod("GET");
            // Sends the request and waits for the answer. The body is never read, since only the
            // status is logged.
            int responseCode = urlConnection.getResponseCode();
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, "GET " + url + " : " + responseCode);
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
    }
}
