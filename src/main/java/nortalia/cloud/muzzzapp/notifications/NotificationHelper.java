/*
 * Schedules AlarmReciever to fire once a day through AlarmManager. The PendingIntent always uses
 * request code 0 and an intent with no extras, so a second call to startNotificationService
 * matches the same PendingIntent and replaces the earlier alarm instead of adding another.
 */
package nortalia.cloud.muzzzapp.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NotificationHelper {
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void startNotificationService() {
        try {
            Intent notifyIntent = new Intent(context, AlarmReciever.class);
            PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(context, 0, notifyIntent, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Calendar calendar = Calendar.getInstance();

            // RTC_WAKEUP wakes the device at wall-clock time. The first trigger is now plus
            // INTERVAL_DAY, so nothing fires on the day of scheduling; failures are only printed.
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY,
                    notifyPendingIntent
            );
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
