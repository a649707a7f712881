/*
 * Gathers OS-level values (language codes, OS release, local time and time zone) and opens URLs,
 * either in an external browser activity or in NavigatorActivity. handleOpenLink and
 * handleOpenWebView never throw: every failure is caught and logged only in debug SDK mode. The
 * locale getters branch on API 24, where Configuration gained a locale list.
 */
package renbefen.cloud.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import renbefen.cloud.Mobster;
import renbefen.cloud.activities.NavigatorActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class OSUtils {
    private static final String DEFAULT_BROWSER = "com.android.browser";
    private static final String CHROME_BROWSER = "com.android.chrome";
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";


    /**
     * Returns only the language code of the first configured locale, such as "en" for en-US,
     * ignoring the country.
     */
    public static String getLocale(Context context) {
        if (context == null) {
            return null;
        }

        Resources resources = context.getResources();

        if (resources == null) {
            return null;
        }

        Configuration configuration = resources.getConfiguration();

        String locale = null;

        if (configuration != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = configuration.getLocales().get(0).getLanguage();
            } else {
                //noinspection deprecation
                locale = configuration.locale.getLanguage();
            }
        }
        return locale;
    }

    /**
     * On API 24 and later, joins the language of every configured locale with commas, such as
     * "en,fr". Earlier versions expose one locale and return just its language.
     */
    public static String getLocales(Context context) {
        if (context == null) {
            return null;
        }

        Resources resources = context.getResources();

        if (resources == null) {
            return null;
        }

        Configuration configuration = resources.getConfiguration();

        String locales = null;

        if (configuration != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StringBuilder builder = new StringBuilder();
                LocaleList localList = configuration.getLocales();

                for (int i = 0; i < localList.size(); i++) {
                    // The comma is added by index before the null check, so a null entry leaves an
                    // empty slot, as in "en,,fr".
                    if (i > 0) {
                        builder.append(',');
                    }

                    Locale locale = localList.get(i);

                    if (locale != null) {
                        builder.append(locale.getLanguage());
                    }
                }

                locales = builder.toString();
            } else {
                //noinspection deprecation
                locales = configuration.locale.getLanguage();
            }
        }
        return locales;
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Formats local time in the default zone as yyyy-MM-dd HH:mm:ss, and Locale.ENGLISH keeps the
     * digits ASCII. A new formatter is built per call because SimpleDateFormat holds mutable state
     * and cannot be shared across threads.
     */
    public static String getCurrentTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OSUtils.TIME_PATTERN, Locale.ENGLISH);
        return simpleDateFormat.format(new Date());
    }

    public static String getCurrentTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();

        if (timeZone != null) {
            try {
                // Combines the short standard-time name with the zone ID, such as "PST
                // America/Los_Angeles". Passing false means the standard name is used even during
                // daylight time.
                return String.format("%s %s", timeZone.getDisplayName(false, TimeZone.SHORT), timeZone.getID());
            } catch (Exception e) {
                if (Mobster.getSdkMode() == Mobster.DEBUG) {
                    Log.d(Mobster.TAG, OSUtils.class.getSimpleName(), e);
                }

                return null;
            }
        }

        return null;
    }

    /**
     * Resolves the handlers for an ACTION_VIEW of the URL and prefers the com.android.browser or
     * com.android.chrome package by naming its activity explicitly. If neither is a handler, the
     * implicit intent is started when some activity resolves it. A null or empty argument raises
     * IllegalArgumentException, which the catch below only logs.
     */
    public static void handleOpenLink(Context context, String url) {
        try {
            if (context == null) {
                throw new IllegalArgumentException();
            }

            if (url == null || TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException();
            }

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            PackageManager packageManager = context.getPackageManager();

            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);

            // Handlers are checked in the package manager's order; the first matching one is
            // started and the method returns at once.
            if (!list.isEmpty()) {
                for (ResolveInfo resolveInfo : list) {
                    String appName = resolveInfo.activityInfo.packageName;
                    if (appName.equals(OSUtils.DEFAULT_BROWSER) || appName.equals(OSUtils.CHROME_BROWSER)) {
                        // The explicit intent names the matched package and activity, so it opens
                        // that browser directly instead of letting the system choose.
                        intent = new Intent();
                        intent.setData(uri);
                        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setPackage(resolveInfo.activityInfo.packageName);
                        context.startActivity(intent);
                        return;
                    }
                }
            }

            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent);
            } else {
                throw new IllegalStateException("No activity to resolve intent");
            }

        } catch (Exception e) {
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, OSUtils.class.getSimpleName(), e);
            }
        }
    }

    /**
     * Starts NavigatorActivity with the URL in the "url" extra. The URL is passed on without any
     * check, and a launch error is only logged in debug mode.
     */
    public static void handleOpenWebView(Context context, String url) {
        try {
            Intent intent = new Intent(context, NavigatorActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        } catch (Exception e) {
            if (Mobster.getSdkMode() == Mobster.DEBUG) {
                Log.d(Mobster.TAG, OSUtils.class.getSimpleName(), e);
            }
        }
    }
}
