/*
 * Schedules the three recurring notification jobs with Firebase JobDispatcher and cancels them by
 * tag. Each public dispatch method fixes a start hour and chooses whether to add random spread.
 * dispatchTask then computes the seconds until that hour next comes round and submits a job to
 * MorningJobService, which tells the jobs apart only by tag. Because a new job replaces any
 * pending job with the same tag, calling a dispatch method again reschedules it rather than
 * duplicating it; the service calls these methods after each run to queue the next one.
 */
package com.ixlebex.topchretienumcj.dispatcher;

import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.Calendar;
import java.util.Random;

public class JobDispatcherUtils {
    /**
     * Exclusive upper bound, in seconds, for the random delay: five hours, so spread jobs land
     * between the start hour and just under five hours later.
     */
    private static final int RANGE = 5*60*60;

    public static final String MORNING_TAG = "morning_tag";
    public static final String DAY_TAG = "day_tag";
    public static final String EVENING_TAG = "evening_tag";
    private static final String TAG = JobDispatcherUtils.class.getSimpleName();

    public static void dispatchEveningTask(FirebaseJobDispatcher dispatcher){
        Log.i(TAG, "dispatchEveningTask");
        // 5 with Calendar.PM means 5:00 PM, followed by up to RANGE of random spread.
        dispatchTask(dispatcher, 5, Calendar.PM, EVENING_TAG, true);
    }

    public static void dispatchDayTask(FirebaseJobDispatcher dispatcher){
        Log.i(TAG,"dispatchDayTask");
        // HOUR 0 in the afternoon half (Calendar.PM) is noon, followed by random spread.
        dispatchTask(dispatcher, 0, Calendar.PM, DAY_TAG, true);
    }

    public static void dispatchMorningTask(FirebaseJobDispatcher dispatcher){
        Log.i(TAG,"dispatchMorningTask");
        // Exactly 8:00 AM, with no random spread.
        dispatchTask(dispatcher, 8, Calendar.AM, MORNING_TAG, false);
    }


    /*
     * Schedule the job at the next occurrence of startTime, optionally delayed by a
     * random number of seconds up to RANGE.
     *
     * startTime is an hour in the AM/PM range. 0-12.
     * AM_PM is either Calendar.AM or calendar.PM    */
    private static void dispatchTask(FirebaseJobDispatcher dispatcher, int startTime, int AM_PM, String tag, boolean isRange) {
        int timeInSecondsTillNextPush = getSecondsFromNowToNextHour(startTime, AM_PM);
        String part;
        if(AM_PM == Calendar.AM){
            part="AM";
        }else {
            part="PM";
        }
        if (isRange){
            int randomAddition = new Random().nextInt(RANGE);
            Log.i(TAG, "Random addition: "+ randomAddition); //0-5h in seconds
            timeInSecondsTillNextPush += randomAddition;
        }

        Log.i(TAG, "Time to " + startTime + ":00"+part+" : " + timeInSecondsTillNextPush + " in seconds");

        // Used only for the log; for example, 81000 seconds gives 22 h, 30 min and 0 s, printed as
        // 22:30:00.
        int hours = timeInSecondsTillNextPush / 3600;
        int minutes = (timeInSecondsTillNextPush % 3600) / 60;
        int seconds = timeInSecondsTillNextPush % 60;
        String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        Log.i(TAG, "Time to next push: " + timeString);
        // Every tag runs the same service class, so the tag alone decides which work onStartJob
        // does. The trigger window opens 20 seconds and closes 40 seconds after the computed time.
        Job myJob = dispatcher.newJobBuilder()
                    //Use string tag. That enabled overwriting same job when rescheduling
                    .setService(MorningJobService.class) // the JobService that will be called.
                    .setTag(tag)
                    .setLifetime(Lifetime.FOREVER) //Lifespan
                    .setTrigger(Trigger.executionWindow(timeInSecondsTillNextPush+20, timeInSecondsTillNextPush + 40)) // available range
                    .setReplaceCurrent(true) // Another job with the same tag will be canceled and replaced.
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .build();
            dispatcher.mustSchedule(myJob);
    }

    private static int getSecondsFromNowToNextHour(int hour, int AM_PM){
        Calendar firingCal= Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();

        // Starts from now and overwrites only the half-day, hour, minute and second, so the date
        // stays today; milliseconds keep their current value.
        firingCal.set(Calendar.AM_PM, AM_PM); // AM or PM
        firingCal.set(Calendar.HOUR, hour); // the HOUR
        firingCal.set(Calendar.MINUTE, 0); // Particular minute
        firingCal.set(Calendar.SECOND, 0); // particular second

        long intendedTime=firingCal.getTimeInMillis();
        long currentTime=currentCal.getTimeInMillis();

        // If today's target has already passed, the same time tomorrow is used. For example, at
        // 9:30 AM a target of 8 AM becomes 8:00 tomorrow, about 81000 seconds away.
        if(intendedTime < currentTime) {
            // Add one day
            firingCal.add(Calendar.DATE, 1);
        }
        // The millisecond difference is truncated to whole seconds and cast to int.
        return (int) ((firingCal.getTimeInMillis() - currentCal.getTimeInMillis())/1000);
    }

    public static void clearMorningTask(FirebaseJobDispatcher dispatcher){
        dispatcher.cancel(MORNING_TAG);
    }

    public static void clearDayTask(FirebaseJobDispatcher dispatcher){
        dispatcher.cancel(DAY_TAG);
    }

    public static void clearEveningTask(FirebaseJobDispatcher dispatcher){
        dispatcher.cancel(EVENING_TAG);
    }
}
