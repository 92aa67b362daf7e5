/*
 * Checks the reminder chain under Robolectric's shadow alarm and notification managers. The start
 * time in the default SharedPreferences decides which week a firing belongs to. Because the clock
 * cannot be moved, the tests move the start back instead. fireAlarm sends the scheduled
 * PendingIntent, builds the service from the intent it started and drains the service's own
 * looper, so an alarm must be scheduled before it runs.
 */
package com.selverel.cyzone.maquilladorvirtual.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.cyzone.maquilladorvirtual.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The weekly reminders as Android delivers them: the alarm MainActivity schedules, the service its
 * PendingIntent starts, the notification that service posts, and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest
{
    /**
     * Derived from WEEK_MILLIS, so the day arithmetic follows that constant.
     */
    private static final long DAY = ReminderSettings.WEEK_MILLIS / 7;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);

    /** Starts the reminders as if the app had been opened the given number of days ago. */
    private long startedDaysAgo(long days)
    {
        // The week is the elapsed days divided by 7. 15 days is week 2, 22 is week 3, 43 is week
        // 6, while 9 days (week 1) and 57 days (week 8) fall outside the notified weeks 2 to 7.
        long start = System.currentTimeMillis() - days * DAY;
        preferences.edit().putLong(ReminderSettings.PREF_START_TIME, start).apply();
        ReminderScheduler.scheduleNextReminder(app, start);
        return start;
    }

    /** Fires the scheduled alarm: its PendingIntent starts the service, which runs on its own looper. */
    private void fireAlarm() throws Exception
    {
        // Sending the PendingIntent and idling the main looper records the start of the service,
        // but Robolectric does not run it.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created from that intent and given one start command, with flags 0 and
        // start id 1.
        CyzoneReminderNotificationService service = Robolectric.buildService(CyzoneReminderNotificationService.class, started)
                .create().startCommand(0, 1).get();
        // The service handles the command on its own looper, which must be idled before the
        // notification exists.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    private String notificationText()
    {
        List<Notification> posted = notifications.getAllNotifications();
        // Returns null when nothing was posted, so the tests can assert that no notification was
        // posted.
        return posted.isEmpty() ? null : shadowOf(posted.get(0)).getContentText().toString();
    }

    @Test
    public void mainActivitySchedulesTheAlarmWhoseServicePostsTheWeeksNotification() throws Exception
    {
        // Setup runs the activity's lifecycle, after which the start time is stored and the first
        // alarm is scheduled.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        long start = preferences.getLong(ReminderSettings.PREF_START_TIME, -1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The first alarm is set two weeks after the start time.
        assertEquals(start + 2 * ReminderSettings.WEEK_MILLIS, alarm.triggerAtTime);

        // two weeks later (the start moved back, as the host's clock can't be) the alarm goes off
        preferences.edit().putLong(ReminderSettings.PREF_START_TIME, start - 15 * DAY).apply();
        fireAlarm();

        assertEquals(app.getString(R.string.cyzone_reminder_notification_message_week2), notificationText());
        Intent opens = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // and the next one is set for the third week
        assertEquals(start - 15 * DAY + 3 * ReminderSettings.WEEK_MILLIS, alarms.peekNextScheduledAlarm().triggerAtTime);
        main.pause().stop().destroy();
    }

    @Test
    public void eachWeekGetsOneNotificationWithItsOwnText() throws Exception
    {
        startedDaysAgo(22);
        fireAlarm();
        assertEquals(app.getString(R.string.cyzone_reminder_notification_message_week3), notificationText());

        // the alarm going off again in the same week posts nothing
        notificationManager.cancelAll();
        fireAlarm();
        assertNull(notificationText());

        startedDaysAgo(6 * 7 + 1);
        fireAlarm();
        assertEquals(app.getString(R.string.cyzone_reminder_notification_message_week6), notificationText());
    }

    @Test
    public void noNotificationBeforeTheSecondWeekNorAfterTheSeventh() throws Exception
    {
        long start = startedDaysAgo(9);
        // Nine days in, the next alarm still points at the end of week 2 (day 14).
        assertEquals(start + 2 * ReminderSettings.WEEK_MILLIS, alarms.peekNextScheduledAlarm().triggerAtTime);
        fireAlarm();
        assertNull(notificationText());

        start = startedDaysAgo(8 * 7 + 1);
        fireAlarm();
        assertNull(notificationText());
        // Past the last notified week, an alarm is still set, at the start of week 9.
        assertEquals(start + 9 * ReminderSettings.WEEK_MILLIS, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void bootReschedulesTheAlarmUnlessTheRemindersWereCancelled()
    {
        ReminderScheduler.cancelReminder(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // After cancelling, a boot broadcast leaves no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        long start = System.currentTimeMillis() - 9 * DAY;
        preferences.edit().putLong(ReminderSettings.PREF_START_TIME, start).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Once a start time is stored, a boot reschedules the alarm at the start of week 2, as the
        // first scheduling did.
        assertEquals(start + 2 * ReminderSettings.WEEK_MILLIS, alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
