/*
 * Stand-in for Firebase JobDispatcher, which no registry here serves: only the members that the
 * app calls, doing the work through Android's AlarmManager.
 */
package com.firebase.jobdispatcher;

/** An execution window, in seconds from now; the job runs at its start. */
public final class Trigger {
    final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }
}
