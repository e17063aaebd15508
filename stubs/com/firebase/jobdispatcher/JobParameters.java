/*
 * Stand-in for Firebase JobDispatcher, which no registry here serves: only the members that the
 * app calls, doing the work through Android's AlarmManager.
 */
package com.firebase.jobdispatcher;

public class JobParameters {
    private final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
