/*
 * Static helpers that start, cancel and reschedule the weekly reminders. startReminder stores the
 * current time as the start time in the default shared preferences. It then sets a one-shot
 * RTC_WAKEUP alarm that starts CyzoneReminderNotificationService, which schedules the alarm after
 * it. cancelReminder removes both preference keys, so any later alarm finds no start time and
 * stops the chain, and it removes the notification on display.
 */
package com.selverel.cyzone.maquilladorvirtual.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Provides a simple scheduling service for starting and canceling reminders.
 * Manages preferences, alarms, and notifications.
 */
public class ReminderScheduler
{
    public static void cancelReminder(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(preferences != null)
        {
            // With the start time removed, getLong returns its -1 default, which the service and
            // the receiver treat as cancelled.
            preferences.edit()
                    .remove(ReminderSettings.PREF_START_TIME)
                    .remove(ReminderSettings.PREF_LAST_REMINDER_INTERVAL)
                    .apply();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ReminderSettings.NOTIFICATION_ID);
    }

    public static void startReminder(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(preferences != null)
        {
            long now = System.currentTimeMillis();
            preferences.edit().putLong(ReminderSettings.PREF_START_TIME, now).apply();

            scheduleNextReminder(context, now);
        }
    }

    public static void scheduleNextReminder(Context context, long startTime)
    {
        Intent intent = new Intent(context, CyzoneReminderNotificationService.class);
        // The same component Intent with request code 0 yields a matching PendingIntent, so each
        // set() call replaces the earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Integer division truncates; for example, 10 days after the start gives 10 / 7 + 1 = 2,
        // so the alarm is set for start + max(2, 2) weeks = 14 days, and 16 days gives 3, so start
        // + 21 days.
        long currentTimeIntervalNumber = (System.currentTimeMillis() - startTime) / ReminderSettings.WEEK_MILLIS + 1;
        long nextTime = startTime + Math.max(currentTimeIntervalNumber, ReminderSettings.MIN_WEEKS) * ReminderSettings.WEEK_MILLIS;
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
    }
}
