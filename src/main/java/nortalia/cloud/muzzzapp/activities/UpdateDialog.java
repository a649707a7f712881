/*
 * Builds a two-button dialog over MainActivity. "Later" only dismisses it, while "Update" runs
 * update(), which either asks for the storage permission or calls MainActivity.updateApplication
 * directly.
 */
package nortalia.cloud.muzzzapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Offers the app's update. "Update" asks for storage permission (request code 101, handled by
 * MainActivity.onRequestPermissionsResult) or, where it is granted, updates straight away.
 */
public class UpdateDialog {
    /**
     * Package-private so MainActivity can match this code in its permission result.
     */
    static final int STORAGE_PERMISSION_REQUEST_CODE = 101;
    private MainActivity activity;

    public UpdateDialog(MainActivity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("Update")
                .setMessage("A new version of the app is available.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        update();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    private void update() {
        // Runtime permission checks exist only from API 23 (M). Below that the manifest grant
        // applies, so the update starts straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Returns at once. The user's answer goes to the activity, not to this dialog, and
            // nothing here continues the update.
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            activity.updateApplication();
        }
    }
}
