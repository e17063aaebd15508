/*
 * Stand-in for Firebase JobDispatcher, which no registry here serves: only the members that the
 * app calls, doing the work through Android's AlarmManager.
 */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Sets one alarm per tag, at now plus the trigger window's start; the alarm starts the job's
 * service with the tag as the intent's action. The service of each tag is kept in preferences so
 * that cancel(tag) can rebuild the same PendingIntent.
 */
public class GooglePlayDriver {
    private static final String PREFS = "jobdispatcher";
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(Job job) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(job.tag, job.service.getName()).apply();
        alarmManager().set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + job.trigger.windowStart * 1000L,
                pendingIntent(job.service.getName(), job.tag));
    }

    void cancel(String tag) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String service = prefs.getString(tag, null);
        if (service != null) {
            alarmManager().cancel(pendingIntent(service, tag));
            prefs.edit().remove(tag).apply();
        }
    }

    private PendingIntent pendingIntent(String service, String tag) {
        Intent intent = new Intent(tag).setClassName(context, service);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
