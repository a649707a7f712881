/*
 * Calls AlarmReciever.onReceive directly, as the daily alarm would. It checks that one
 * notification is posted, that its text is one of the notification_messages resource strings, that
 * tapping it opens MainActivity, and that a notification_show analytics event is recorded. The
 * message is picked at random, so the test checks that the text is in the array and does not
 * expect a fixed text.
 */
package nortalia.cloud.muzzzapp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import nortalia.cloud.muzzzapp.R;
import nortalia.cloud.muzzzapp.activities.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class AlarmRecieverTest extends StandInTest {

    @Test
    public void dailyAlarmShowsARandomMessageThatOpensTheMainScreen() {
        Application application = RuntimeEnvironment.getApplication();
        new AlarmReciever().onReceive(application, new Intent(application, AlarmReciever.class));

        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // One receive posts one notification, and Robolectric starts each test with none.
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        List<String> messages = Arrays.asList(application.getResources().getStringArray(R.array.notification_messages));
        assertTrue(messages.contains(shadowOf(notification).getContentText().toString()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(events().stream().anyMatch(e -> e.startsWith("notification_show ")));
    }
}
