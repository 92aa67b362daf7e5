package com.selverel.cyzone.maquilladorvirtual.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reschedules the next reminder through {@link ReminderScheduler} if the reminders
 * have not been cancelled.
 */
public class CyzoneReminderNotificationBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Fires when a broadcast arrives, such as a reschedule after restart; it never posts a
     * notification itself.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(preferences != null)
        {
            long startTime = preferences.getLong(ReminderSettings.PREF_START_TIME, -1);
            if(startTime > 0)
            {
                // If the preferences exist, then the reminder has not been cancelled.
                // We can simply schedule the next reminder.
                ReminderScheduler.scheduleNextReminder(context, startTime);
            }
        }
    }
}
