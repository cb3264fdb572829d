package com.beldario.appid0.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {

    // Custom action of intent. Can be used for differentiate
    // time update broadcast with another same type.
    public static String ALARM_ACTION = "com.beldario.alarm_action";
    private final String tag = "AlarmHelper";
    private final int requestCode = 146;
    private AlarmManager alarmManager;
    private Context context;

    public AlarmHelper(Context context) {
        Log.d(tag, "Constructor call");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    /**
     * Get random int value in range [min, max]
     */
    private int randomInt(int min, int max) {
        Random rand = new Random();
        // Both bounds are inclusive: randomInt(0, 45) returns 0 to 45 through nextInt(46).
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Set alarm with exact timing. Should be used only on kitkat and newer devices.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager alarmManager,
            final long timeMillis, PendingIntent intent) {
        // RTC_WAKEUP wakes the device at a wall-clock time.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, intent);
    }

    /**
     * Creates the pending intent that delivers the alarm to AlarmReceiver.
     */
    private PendingIntent createAlarmIntent() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ALARM_ACTION);
        // The fixed request code and action make every call update the same pending alarm, so it
        // is never duplicated.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Create calendar for next day at 16 hour 0-45 minutes and 0-60 seconds
     */
    private Calendar createNextDayCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, randomInt(0, 45));
        // Seconds can be 60; the lenient Calendar rolls that over into the next minute.
        calendar.set(Calendar.SECOND, randomInt(0, 60));
        // One day is always added, even if 16:00 has not yet passed today; adding to DAY_OF_WEEK
        // moves the date forward one day.
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        return calendar;
    }

    /**
     * Set alarm time to 16 hours of next day.
     */
    public void scheduleNextDay() {
        Log.d(tag, "setNextDayTask call");
        Calendar calendar = createNextDayCalendar();
        PendingIntent alarmIntent = createAlarmIntent();
        // Use exact alarm timing for newer devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setExactAlarm(alarmManager, calendar.getTimeInMillis(),
                    alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    alarmIntent);
        }
        Log.d(tag, "Set alarm at: " + calendar.get(Calendar.HOUR_OF_DAY) + ":"
                + calendar.get(Calendar.MINUTE) + ", " + calendar.get(Calendar.DAY_OF_WEEK));
    }
}
