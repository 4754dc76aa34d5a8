/*
 * Checks with Robolectric that launching AppActivity sets a wake-up alarm whose broadcast goes to
 * MyAlarmreceiver at the next 11:05 or 17:05. Each test first moves Robolectric's clock with
 * openGameAt, then reads the alarm the activity scheduled. When that alarm fires, the receiver
 * posts a notification that opens AppActivity and schedules the following slot. Opening the game
 * again removes the notification.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.KoOne.ledi.R;

import java.util.Calendar;

import org.cocos2dx.cpp.alarm.MyAlarmMgr;
import org.cocos2dx.cpp.alarm.MyAlarmreceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.cpp.alarm") // so that its System.currentTimeMillis() reads Robolectric's clock
public class AlarmTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** hour:minute on the day after today (by the real clock), plus days. */
    static long at(int days, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(System.currentTimeMillis());
        // Adding 1 + days puts the base on tomorrow, so every computed time falls on a fixed day
        // after today's date.
        time.add(Calendar.DAY_OF_MONTH, 1 + days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    /** Opens the game at the given time; answers the reminder that it schedules. */
    ScheduledAlarm openGameAt(long now) {
        // The clock is set before the activity is built, so the reminder it schedules is computed
        // from this time.
        SystemClock.setCurrentTimeMillis(now);
        Robolectric.buildActivity(AppActivity.class).setup();
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    @Test
    public void openingTheGameSchedulesTheDailyReminder() {
        ScheduledAlarm alarm = openGameAt(at(0, 10, 0));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at(0, 11, 5), alarm.triggerAtTime);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyAlarmMgr.STR_ACTION_ALARM, broadcast.getAction());
        assertEquals(MyAlarmreceiver.class.getName(), broadcast.getComponent().getClassName());

        // The clock moves to the trigger time first, so the receiver's rescheduling starts from
        // 11:05 and picks 17:05.
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
        shadowOf(alarms).fireAlarm(alarm);
        // Idling the main looper delivers the fired broadcast before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getNotification(MyAlarmreceiver.ID_NOTIFICATION);
        assertEquals(R.drawable.icon, notification.icon);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.app_active_info), shadowOf(notification).getContentText());
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(at(0, 17, 5), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // Reopening at 12:00, after the reminder was shown, must leave no notification under that
        // id.
        openGameAt(at(0, 12, 0));
        assertNull(shadowOf(notifications).getNotification(MyAlarmreceiver.ID_NOTIFICATION));
    }

    @Test
    public void reminderComesAtTheNextFiveAfterElevenOrSeventeen() {
        assertEquals(at(0, 11, 5), openGameAt(at(0, 10, 30)).triggerAtTime);
        // 11:10 is past 11:05, so the next slot is 17:05 on the same day.
        assertEquals(at(0, 17, 5), openGameAt(at(0, 11, 10)).triggerAtTime);
        // After 17:05 no slot remains that day, so the reminder moves to 11:05 on the next day.
        assertEquals(at(1, 11, 5), openGameAt(at(0, 17, 10)).triggerAtTime);
    }
}
