package com.selverel.cyzone.maquilladorvirtual.notification;

/**
 * Constants for the reminder notification settings.
 * Includes intervals, keys for preferences, and minimum/maximum weeks for reminders.
 * Also defines the constants used for managing the notifications.
 */
public class ReminderSettings
{
    public static final String PREF_START_TIME = "CyzoneMainActivityStartTime";
    public static final String PREF_LAST_REMINDER_INTERVAL = "CyzoneLastReminderShownTimeIntervalNumber";

    /**
     * Seven days in milliseconds.
     */
    public static final long WEEK_MILLIS = 604800000; // 1000 * 60 * 60 * 24 * 7

    /**
     * Weekly reminders run from week 2 to week 7 inclusive.
     */
    public static final long MIN_WEEKS = 2;
    public static final long MAX_WEEKS = 7;

    /**
     * One shared ID, so each new reminder replaces the last and cancelReminder can remove it.
     */
    public static final int NOTIFICATION_ID = 1;
}
