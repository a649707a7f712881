/*
 * Reports the host application's package name, version name and version code as strings, all read
 * through the application context. Each method returns null instead of throwing when the context,
 * package manager, package name or package info is missing.
 */
package renbefen.cloud.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PublisherUtils {

    public static String getPackageName(Context context) {
        if (context == null) {
            return null;
        }

        return context.getApplicationContext().getPackageName();
    }

    public static String getAppVersionName(Context context) {
        if (context == null) {
            return null;
        }

        PackageManager manager = context.getApplicationContext().getPackageManager();

        if (manager == null) {
            return null;
        }

        try {
            String packageName = context.getApplicationContext().getPackageName();

            if (packageName == null) {
                return null;
            }

            // Looks up the app's own PackageInfo, and a NameNotFoundException is mapped to null
            // below.
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);

            return (info != null) ? info.versionName : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersionBuild(Context context) {
        if (context == null) {
            return null;
        }

        PackageManager manager = context.getApplicationContext().getPackageManager();

        if (manager == null) {
            return null;
        }

        try {
            String packageName = context.getApplicationContext().getPackageName();

            if (packageName == null) {
                return null;
            }

            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);

            // versionCode is read from the int field, so, for example, 42 becomes "42". The int
            // field carries only the lower 32 bits of a long version code.
            return (info != null) ? String.valueOf(info.versionCode) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
