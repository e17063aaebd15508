/*
 * Drives the periodic feed fetch through AlarmManager broadcasts. setupAlarms arms an alarm that
 * repeats every three hours from a randomized minute past 8 o'clock Brussels time. onReceive
 * re-arms that alarm after boot or an app update, and on the regular or retry alarm it starts
 * FetchService under a wake lock. rescheduleFetch sets a separate retry alarm thirty minutes
 * ahead; it carries a different action, so it does not replace the regular alarm.
 */
package com.ixlebex.topchretienumcj;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class FetchReceiver extends WakefulBroadcastReceiver {

    private static final String mTag = "FetchReceiver";
    private static final String mAlarmTag = "DailyRepeatingAlarm";
    private static final String mRetryTag = "RetryFetch";

    public static void setupAlarms(Context context) {

        TrackingUtil.Log_i(mTag,"setupAlarms");

        // Set the alarm to start between 8:00 and 8:19 a.m.
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, FetchReceiver.class);
        i.setAction(mAlarmTag);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, i, 0);

        final long millisPerHour = 60*60*1000;
        final long REPEATING_RATE = 3 * millisPerHour;   // every three hours
        final int alarmHour = 8;
        int alarmMinute = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The zone is set after the instant, so the fields below are read and written in Brussels
        // time while the moment itself is unchanged.
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
        // Example: at 9:30 the hour 9 exceeds 8, so the alarm moves to tomorrow; during the 8
        // o'clock hour it stays today and the past-time test below decides.
        if(calendar.get(Calendar.HOUR_OF_DAY) > alarmHour) {
            calendar.add(Calendar.DAY_OF_YEAR,1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        // The compound assignment truncates to int, giving a minute from 0 to 19.
        alarmMinute += 20 * Math.random();
        TrackingUtil.Log_i(mTag, String.format("Setting timer for %d:%d", alarmHour, alarmMinute));
        calendar.set(Calendar.MINUTE, alarmMinute);
        // Covers the 8 o'clock hour: at 8:10 with minute 5 the alarm goes to tomorrow at 8:05,
        // while with minute 15 it fires today at 8:15.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // setRepeating() lets you specify a precise custom interval---in this case,
        // every three hours.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                REPEATING_RATE, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        TrackingUtil.init(context);

        String action = intent.getAction();
        // Alarms do not survive a reboot, so they are re-armed here.
        if( action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) ) {
            // on reboot or repackaging, set up the recurring timer
            setupAlarms(context);
        } else if( action.equals(mAlarmTag) || action.equals(mRetryTag) ) {
            // on alarm, hand the fetch over to the service while holding a wake lock
            Intent dintent = new Intent(context, FetchService.class);
            dintent.setAction(mTag);
            // startWakefulService acquires a wake lock that keeps the device awake until the
            // service releases it.
            startWakefulService(context, dintent);
        } else {
            TrackingUtil.Log_w(mTag, "ignoring " + action);
        }
    }

    // Called when fetch has failed and we do not believe it experienced a permanent error.
    public static void rescheduleFetch(Context context) {
        Log.v(mTag, "rescheduleFetch");

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, FetchReceiver.class);
        i.setAction(mRetryTag);

        // Same request code as the daily alarm but a different action, so this is a distinct
        // PendingIntent, and a new retry replaces one still pending.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, i, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, 30);   // retry in thirty minutes
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                0, alarmIntent);
    }

}
