/*
 * Stand-in for Firebase JobDispatcher, which no registry here serves: only the members that the
 * app calls, doing the work through Android's AlarmManager.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Replaces the pending job of the same tag, if any. */
    public void mustSchedule(Job job) {
        driver.schedule(job);
    }

    public void cancel(String tag) {
        driver.cancel(tag);
    }
}
