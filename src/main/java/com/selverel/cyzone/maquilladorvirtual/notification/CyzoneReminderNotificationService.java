/*
 * Shows weekly reminder notifications when the alarm set by ReminderScheduler fires. Each run
 * reads the start time and the last week shown from the default shared preferences. A missing or
 * non-positive start time means reminders were cancelled, so the run does nothing and sets no new
 * alarm. The week number counts whole weeks since the start. A notification appears only when that
 * week is at least max(2, last + 1) and no more than 7. Whenever the threshold is met, the week is
 * stored and the next alarm is scheduled; below the threshold, neither changes.
 */
package com.selverel.cyzone.maquilladorvirtual.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.cyzone.maquilladorvirtual.R;

public class CyzoneReminderNotificationService extends IntentService
{
    public CyzoneReminderNotificationService()
    {
        // Name given to the IntentService worker thread.
        super("CyzoneReminderNotificationService");
    }

    /**
     * Weeks 3 to 7 each have their own string; every other value, week 2 included, falls back to
     * the week 2 message.
     */
    private String getReminderMessage(long weekCount)
    {
        // The week 2 message is the default
        String reminderMessage = getResources().getString(R.string.cyzone_reminder_notification_message_week2);

        if(weekCount == 7)
        {
            reminderMessage = getResources().getString(R.string.cyzone_reminder_notification_message_week7);
        }
        else if(weekCount == 6)
        {
            reminderMessage = getResources().getString(R.string.cyzone_reminder_notification_message_week6);
        }
        else if(weekCount == 5)
        {
            reminderMessage = getResources().getString(R.string.cyzone_reminder_notification_message_week5);
        }
        else if(weekCount == 4)
        {
            reminderMessage = getResources().getString(R.string.cyzone_reminder_notification_message_week4);
        }
        else if(weekCount == 3)
        {
            reminderMessage = getResources().getString(R.string.cyzone_reminder_notification_message_week3);
        }

        return reminderMessage;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(preferences != null)
        {
            long startTime = preferences.getLong(ReminderSettings.PREF_START_TIME, -1);
            if(startTime > 0)
            {
                // If the preferences exist, then the reminder has not been cancelled
                // We can show a notification if the time is right
                long lastReminderIntervalNumber = preferences.getLong(ReminderSettings.PREF_LAST_REMINDER_INTERVAL, 0);
                // Truncates elapsed time to whole weeks; for example, 15 days after the start
                // gives floor(15 / 7) = 2.
                long currentTimeIntervalNumber = Math.round(Math.floor((System.currentTimeMillis() - startTime) / (double)ReminderSettings.WEEK_MILLIS));
                // The threshold stops the same week from being shown twice. With last = 0 it is
                // max(2, 1) = 2; with last = 3 it is 4.
                if(currentTimeIntervalNumber >= Math.max(ReminderSettings.MIN_WEEKS, lastReminderIntervalNumber + 1))
                {
                    // The current time interval is larger than the last reminder shown and also larger than the minimum weeks
                    // Show a notification if we haven't already passed the max weeks
                    if(currentTimeIntervalNumber <= ReminderSettings.MAX_WEEKS)
                    {
                        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses
                        // the PendingIntent with request code 0 and updates its extras.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        String reminderMessage = getReminderMessage(currentTimeIntervalNumber);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.mipmap.app_icon)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(reminderMessage))
                                .setContentText(reminderMessage)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The fixed ID makes each reminder replace the one before it, and lets
                        // cancelReminder remove it.
                        notificationManager.notify(ReminderSettings.NOTIFICATION_ID, notificationBuilder.build());
                    }

                    // Stored before rescheduling, so the next run needs a later week; weeks past 7
                    // are still recorded and rescheduled, only without a notification.
                    preferences.edit().putLong(ReminderSettings.PREF_LAST_REMINDER_INTERVAL, currentTimeIntervalNumber).apply();
                    ReminderScheduler.scheduleNextReminder(this, startTime);
                }
            }
        }
    }
}
