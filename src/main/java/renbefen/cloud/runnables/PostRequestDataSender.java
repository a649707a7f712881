/*
 * Parses the caller's JSON and adds the hashed device id as uid. It then encrypts the result with
 * the SDK secret key and posts it to /user through CancellablePostRequest's shared helpers,
 * blocking the thread it runs on.
 */
package renbefen.cloud.runnables;

import android.content.Context;
import android.util.Log;

import renbefen.cloud.Mobster;
import renbefen.cloud.utils.DataUtils;
import renbefen.cloud.utils.DeviceUtils;

import org.json.JSONObject;

/**
 * Posts the user's data, with the device's hashed id added, to the ad service. The answer is only
 * logged, in DEBUG mode.
 */
public class PostRequestDataSender implements Runnable {

    private final Context context;
    private final String json;

    public PostRequestDataSender(Context context, String json) {
        this.context = context;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            // json must hold a JSON object. Anything else throws into the catch and nothing is
            // sent.
            JSONObject jsonObject = new JSONObject(json);
            // Overwrites any uid the caller put in the data.
            jsonObject.put("uid", DeviceUtils.getHashedId(context));
            String response = CancellablePostRequest.makeDataRequest(
                    CancellablePostRequest.createRequestUrl("/user"),
                    DataUtils.encrypt(Mobster.getSecretKey(), jsonObject.toString()));
            // makeDataRequest returns null for any answer but 200, so only a 200 is logged as
            // sent.
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, response != null ? "User data is sent" : "User data not sent");
            }
        } catch (Exception e) {
            // A missing app id, an encryption failure or a network error all end here, and nothing
            // is retried.
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, getClass().getSimpleName(), e);
            }
        }
    }
}
