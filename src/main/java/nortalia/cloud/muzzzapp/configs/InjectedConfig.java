/*
 * Keeps one process-wide instance on the application context and shares one OkHttp client for two
 * background GETs: the install report and the config fetch. updateTempConfig parses the body
 * through ConfigManager.getInstance, which also makes it the current config. It then saves the raw
 * text in shared preferences and posts the result to the listener. OkHttp runs its callbacks off
 * the main thread, which is why notifyListener hands them to the main looper.
 */
package nortalia.cloud.muzzzapp.configs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import nortalia.cloud.muzzzapp.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The settings injected into this copy of the app (string resources config_url and install_url)
 * and its dealings with the app's server.
 */
public class InjectedConfig {
    private static InjectedConfig instance;

    private Context context;
    private ConfigUpdateListener updateListener;
    private final OkHttpClient client = new OkHttpClient();

    private InjectedConfig(Context context) {
        // The application context outlives any activity, so the static instance does not hold an
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is kept, and later contexts are ignored.
     */
    public static synchronized InjectedConfig getInstance(Context context) {
        if (instance == null) {
            instance = new InjectedConfig(context);
        }
        return instance;
    }

    public static String getInstallUrl(Context context) {
        return context.getString(R.string.install_url);
    }

    /**
     * Holds one listener at a time. Setting another replaces it, and null silences the results.
     */
    public void setUpdateListener(ConfigUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Reports the install to the app's server in the background; the answer is only logged.
     */
    public void notifyAboutInstall() {
        Request request = new Request.Builder().get().url(getInstallUrl(context)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("nortalia.cloud.muzzzapp", getClass().getSimpleName(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("nortalia.cloud.muzzzapp", "Install reported: " + response.code());
                // The body is never read, so closing the response is what releases the connection.
                response.close();
            }
        });
    }

    /**
     * Fetches the config in the background. One that parses is stored in the app's preferences
     * and reported with onUpdateSuccesful, anything else with onUpdateFailed, on the main thread.
     */
    public void updateTempConfig() {
        Request request = new Request.Builder().get().url(context.getString(R.string.config_url)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("nortalia.cloud.muzzzapp", getClass().getSimpleName(), e);
                notifyListener(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // Only a successful status with a body counts. body.string() reads the whole body
                // before close releases the connection.
                String config = response.isSuccessful() && body != null ? body.string() : null;
                response.close();
                // Parsing here also replaces the shared ConfigManager instance, so the new config
                // is live before it is saved or reported.
                boolean parsed = config != null && ConfigManager.getInstance(config) != null;
                if (parsed) {
                    // apply() writes in the background, so the listener may run before the
                    // preference reaches disk.
                    context.getSharedPreferences(context.getString(R.string.app_prefences_key), Context.MODE_PRIVATE)
                            .edit()
                            .putString(context.getString(R.string.app_config_key), config)
                            .apply();
                }
                notifyListener(parsed);
            }
        });
    }

    private void notifyListener(final boolean succesful) {
        // The listener is read when the posted task runs, not when the request ended, so the
        // listener set at that moment is the one called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (updateListener == null) return;
                if (succesful) {
                    updateListener.onUpdateSuccesful();
                } else {
                    updateListener.onUpdateFailed();
                }
            }
        });
    }
}
