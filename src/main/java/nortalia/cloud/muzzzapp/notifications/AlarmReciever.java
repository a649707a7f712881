/*
 * Posts one notification each time the broadcast arrives. It builds a launch intent for
 * MainActivity and picks a builder that fits the device's API level, registering a notification
 * channel on O and later. The text is a random entry from the notification_messages string array,
 * the notification is posted under id 0, and a notification_show analytics event records the
 * current time. isActivityRunning decides whether the launch intent brings back an existing
 * MainActivity instead of starting another. Any exception in this chain is caught and printed, so
 * nothing escapes onReceive.
 */
package nortalia.cloud.muzzzapp.notifications;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.firebase.analytics.FirebaseAnalytics;

import nortalia.cloud.muzzzapp.R;
import nortalia.cloud.muzzzapp.activities.MainActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class AlarmReciever extends WakefulBroadcastReceiver {
    /**
     * The same id names the channel created in onReceive and the channel the O+ builder posts to;
     * if the two differ, the notification targets a channel that was never created.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "101010101001";

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent activityIntent = new Intent(context, MainActivity.class);

            // When MainActivity is already the base of a task, SINGLE_TOP and REORDER_TO_FRONT
            // bring that instance forward instead of stacking a second copy; otherwise the intent
            // carries no flags.
            if(isActivityRunning(context, MainActivity.class)) {
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
            // PendingIntent and refresh its contents, rather than creating a new one each time.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder;

            // Channels exist only from API 26; calling createNotificationChannel again with the
            // same id on later broadcasts does not add a second channel.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder = getNotificationBuilder(context, NOTIFICATION_CHANNEL_ID);

                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "MUZZZAPP CHANNEL", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.WHITE);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                builder = getNotificationBuilder(context);
            }

            builder
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large))
                    .setContentTitle("Muzzzapp")
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(getNotificationMessage(context))
                    .setContentIntent(contentIntent);

            // The fixed id 0 makes each new notification replace the previous one instead of
            // piling up.
            notificationManager.notify(0, builder.build());

            Bundle bundle = new Bundle();
            bundle.putString("time", Calendar.getInstance().getTime().toString());

            // This runs only after notify returned, so an exception anywhere above also skips the
            // analytics event.
            FirebaseAnalytics.getInstance(context).logEvent("notification_show", bundle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private NotificationCompat.Builder getNotificationBuilder(Context context, String notificationChannel) {
        return new NotificationCompat.Builder(context, notificationChannel);
    }

    @Deprecated
    private NotificationCompat.Builder getNotificationBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    /**
     * An empty array yields an empty string, which keeps nextInt from being called with 0; that
     * call would throw. With 5 messages the index falls in 0..4.
     */
    private String getNotificationMessage(Context context) {
        String message = "";

        String[] messages = context.getResources().getStringArray(R.array.notification_messages);

        if (messages.length > 0) {
            int randomIndex = new Random().nextInt(messages.length);
            message = messages[randomIndex];
        }

        return message;
    }

    /**
     * Compares the canonical class name with each task's base activity, ignoring case, so the
     * activity counts as running only when it sits at the bottom of a task; Integer.MAX_VALUE asks
     * for every task the system will report.
     */
    protected Boolean isActivityRunning(Context context, Class activityClass)
    {
        ActivityManager activityManager = (ActivityManager)context.getSystemService (Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks =
                activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks)
        {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }
}
