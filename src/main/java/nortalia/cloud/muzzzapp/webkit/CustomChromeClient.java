/*
 * Chrome client for the app's WebView. When a page finishes loading, it injects a script whose
 * address comes from ConfigManager and shows the WebView while hiding the error text. When the
 * page asks for a file, it opens a chooser that offers an image pick or a camera shot, started for
 * a result on the hosting Activity under App.FILE_CHOOSER_INTENT_CODE. The two getters expose the
 * pending callback and the planned camera URI so that result can be answered. The context must be
 * an Activity, since it is cast for findViewById and startActivityForResult.
 */
package nortalia.cloud.muzzzapp.webkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import nortalia.cloud.muzzzapp.App;
import nortalia.cloud.muzzzapp.R;
import nortalia.cloud.muzzzapp.configs.ConfigManager;

import java.io.File;

import org.jetbrains.annotations.Nullable;

class CustomChromeClient extends WebChromeClient {
    private Context context;
    /**
     * Holds the page's pending upload request from the latest onShowFileChooser until the chosen
     * URIs are passed to it.
     */
    private ValueCallback<Uri[]> uploadMessages;
    /**
     * The file URI the camera is asked to save into; it is replaced on each chooser opening and is
     * null before the first.
     */
    private Uri capturedImageURI = null;

    CustomChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);

        // At 100 the page has loaded; appending "?" plus Math.random() to the script src makes
        // each load fetch a fresh copy instead of a cached one.
        if (newProgress == 100) {
            webView.loadUrl("javascript:;" +
                    "(function(){" +
                    "var s = window.document.createElement('script');" +
                    "s.src = '" + ConfigManager.getInstance(null).getInjectJS() + "?' + Math.random();" +
                    "window.document.head.appendChild(s);" +
                    "})();");

            // The error text is hidden only when the WebView is revealed; while the WebView stays
            // visible, later loads skip the view lookup.
            if(webView.getVisibility() != View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);

                View errorTextView = ((Activity) context).findViewById(R.id.error_text_view);
                errorTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        uploadMessages = valueCallback;
        openImageChooser();
        // Returning true tells the WebView the app will answer the callback itself; it is not
        // completed here.
        return true;
    }

    @Nullable
    ValueCallback<Uri[]> getUploadMessages() {
        return uploadMessages;
    }

    Uri getCapturedImageURI() {
        return capturedImageURI;
    }

    private void openImageChooser() {
        try {
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    , "FolderName");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            // The name is IMG_ plus the current time in milliseconds, so each opening gets a
            // distinct file.
            File file = new File(imageStorageDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");
            capturedImageURI = Uri.fromFile(file);

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            // Placing the camera intent in EXTRA_INITIAL_INTENTS lists it in the chooser next to
            // the apps that handle the image GET_CONTENT request.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            ((Activity) context).startActivityForResult(chooserIntent, App.FILE_CHOOSER_INTENT_CODE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
