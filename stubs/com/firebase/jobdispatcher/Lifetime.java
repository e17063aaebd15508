/*
 * Stand-in for Firebase JobDispatcher, which no registry here serves: only the members that the
 * app calls, doing the work through Android's AlarmManager.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
