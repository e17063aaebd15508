/*
 * Stand-in for Firebase JobDispatcher, which no registry here serves: only the members that the
 * app calls, doing the work through Android's AlarmManager.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the driver's alarm with the job's tag as action: runs onStartJob on the main thread
 * and stops when the job says it is finished, or at once when onStartJob has nothing to do.
 */
public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !onStartJob(new JobParameters(intent.getAction()))) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
