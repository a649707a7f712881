/*
 * Downloads an application package with OkHttp into a fixed file in the app cache directory and
 * hands that file to the system package installer. downloadUpdate works asynchronously and reports
 * exactly one outcome through DownloadListener. It writes to the path getApplcationArchive
 * returns, which is the file the installApplication overloads then open. One overload shares the
 * file through a FileProvider content URI for API 24 and up, the other passes a plain file URI.
 */
package nortalia.cloud.muzzzapp.updates;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpdateManager {
    private Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Writing and installing both derive the path here, so the two steps agree without passing the
     * file around.
     */
    public File getApplcationArchive() {
        return new File(context.getCacheDir(), "muzzzapp.apk");
    }

    public void downloadUpdate(String url, final DownloadListener listener) {
        try {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Connection errors and cancellations land here; the exception itself is
                    // dropped and only the listener is told.
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    try {
                        // A non-2xx status becomes an IOException, so it goes through the same
                        // catch below and ends in onDownloadFailed.
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new IOException("Update download answered " + response.code());
                        }
                        File archive = getApplcationArchive();

                        // The old copy is removed, and the stream also opens with append false, so
                        // the new bytes always replace any earlier archive.
                        if (archive.exists()) {
                            archive.delete();
                        }

                        try (FileOutputStream fos = new FileOutputStream(archive, false)) {
                            ResponseBody body = response.body();

                            if (body != null) {
                                // bytes() reads the whole package into memory before writing; with
                                // a null body the empty file is kept and success is still
                                // reported.
                                fos.write(body.bytes());

                                // ownerOnly false lets other apps read the file, which the
                                // file-URI install path needs because it grants no URI permission.
                                archive.setReadable(true, false);
                            }
                        }

                        if (listener != null) {
                            listener.onDownloadSuccesful();
                        }

                        // Returning here keeps the success path from also calling
                        // onDownloadFailed; only a caught exception reaches that call.
                        return;
                    } catch (Exception ex) {
                        Log.d("nortalia.cloud.muzzzapp", getClass().getSimpleName(), ex);
                    }

                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                }
            });
        } catch (Exception ex) {
            // Catches failures before the call is queued, such as a url Request.Builder rejects;
            // here the listener is called on the caller's own thread.
            Log.d("nortalia.cloud.muzzzapp", getClass().getSimpleName(), ex);
            if (listener != null) {
                listener.onDownloadFailed();
            }
        }
    }

    /**
     * getUriForFile needs an authority matching a FileProvider the app declares, otherwise it
     * throws and the error is only printed; NEW_TASK allows starting from a non-Activity context,
     * and the read grant lets the installer open the content URI.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void installApplication(File archive) {
        try {

            Uri uri = FileProvider.getUriForFile(
                    context.getApplicationContext(),
                    "nortalia.cloud.muzzzapp.fileprovider",
                    archive
            );

            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void installApplication(File archive, String permission) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A raw file URI with no grant relies on the installer reading the file directly.
            intent.setDataAndType(Uri.fromFile(archive), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
