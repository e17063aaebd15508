/*
 * Schedules and reapplies the daily encouragement notification jobs. schedule sets a repeating
 * wake-up alarm at 5:00 that broadcasts the scheduler action back to this receiver. onReceive then
 * calls scheduleOrClearForToday, which reads the user settings and dispatches or clears the
 * daytime and evening jobs through JobDispatcherUtils. scheduleOrClearForTodayFromSettings does
 * the same after a settings change and also handles the morning job.
 */
package com.ixlebex.topchretienumcj;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ixlebex.topchretienumcj.dispatcher.JobDispatcherUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Encouragement extends WakefulBroadcastReceiver {
    private static final String mTag = "Encouragement";
    private static SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy-MM-dd");
    private static String[] templates;

    private static final String mAlarmMorning = "morning";
    private static final String mAlarmDay = "EncouragementDaytime";
    private static final String mAlarmEve = "EncouragementEvening";

    private static final String mSchedulerAction = "mSchedulerAction";


    private static final String PREF_MORNING = "pref_morning";

    // "Entry point" for initial scheduling.
    public static void schedule(Context context) {
        TrackingUtil.init(context);
        TrackingUtil.Log_i(mTag, "schedule()");
        final int ALARM_HOUR = 5;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());
        // push to next day at ALARM_HOUR:00 if we are already past this time
        if(calendar.get(Calendar.HOUR_OF_DAY) >= ALARM_HOUR) {
            calendar.add(Calendar.DATE,1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, ALARM_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Repeats every INTERVAL_DAY from the first trigger; calling schedule again with an equal
        // PendingIntent replaces the earlier alarm rather than adding another.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, buildPendingIntent(context, Encouragement.mSchedulerAction));
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The morning action is accepted but triggers nothing in this receiver.
        if(intent.getAction().equals(mAlarmMorning)){
            // morning alarm: nothing to do here

        }else if(intent.getAction().equals(mSchedulerAction)){
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            scheduleOrClearForToday(context, dispatcher);
        }
    }

    private static PendingIntent buildPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, Encouragement.class);
        intent.setAction(action);
        // Request code and flags are 0, so intents with the same action map to the same
        // PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static void scheduleOrClearForTodayFromSettings(Context context) {
        TrackingUtil.Log_i(mTag, "scheduleOrClearForTodayFromSettings()");
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        if(SettingsUtil.getDailyNotification(context)){
            JobDispatcherUtils.dispatchMorningTask(dispatcher);
        }else{
            JobDispatcherUtils.clearMorningTask(dispatcher);
        }
        scheduleOrClearForToday(context, dispatcher);
    }

    /**
     * Each setting is applied on its own: enabled dispatches its job, disabled clears it, so
     * repeated calls just reassert the current settings.
     */
    public static void scheduleOrClearForToday(Context context, FirebaseJobDispatcher dispatcher) {
        TrackingUtil.Log_i(mTag, "scheduleOrClearForToday()");

        if(SettingsUtil.getDailyEncouragement(context)) {
            JobDispatcherUtils.dispatchDayTask(dispatcher);
        } else {
            JobDispatcherUtils.clearDayTask(dispatcher);
        }

        if(SettingsUtil.getEveningEncouragement(context)) {
            JobDispatcherUtils.dispatchEveningTask(dispatcher);
        } else {
            JobDispatcherUtils.clearEveningTask(dispatcher);
        }
    }
}
