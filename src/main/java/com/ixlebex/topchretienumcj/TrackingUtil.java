/*
 * Holds one process-wide FirebaseAnalytics instance and an in-memory log. init creates the
 * instance on its first call; the log is created by its first line and kept. setScreen and event
 * forward to analytics; if init has not run, they log "NO TRACKER" and drop the event. Each Log_e,
 * Log_w and Log_i writes both to Android's logcat and to a list capped at 1000 lines, which getLog
 * joins for display.
 */
package com.ixlebex.topchretienumcj;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Utility class for analytics tracking
 * and various logging functionalities.
 */
public class TrackingUtil {
    private static final String mTag = "TrackingUtil";
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static final String GUID = "GUID";
    public static final String PREF_NEW = "PREF_NEW";

    /**
     * Synchronized with a null check, so repeated calls from several activities set up the
     * instance only once.
     */
    public static synchronized void init(Context context) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Log_i("TrackingUtil","Initialized");
        }
    }

    private static String appVersionString(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing
        }
        return versionName;
    }

    public static void setScreen(String screen) {
        if (mFirebaseAnalytics == null) {
            Log_e(mTag,"NO TRACKER");
            return;
        }

        // The screen name becomes the event name, so "Settings" is sent as "Screen_Settings".
        mFirebaseAnalytics.logEvent("Screen_" + screen, null);
    }

    public static void event(String category, String action) {
        if (mFirebaseAnalytics == null) {
            Log_e(mTag,"NO TRACKER");
            return;
        }

        // The category is never sent to analytics; it appears only in the local log line.
        mFirebaseAnalytics.logEvent(action,null);
        Log_i("TrackingUtil.event", category + ": " + action);
    }

    public static void event(String category, String action, Bundle arguments) {
        if (mFirebaseAnalytics == null) {
            Log_e(mTag,"NO TRACKER");
            return;
        }

        mFirebaseAnalytics.logEvent(action, arguments);
        Log_i("TrackingUtil.event", category + ": " + action + ": " + arguments);
    }

    //
    // Logging support.
    // Keeps the last 1000 messages in memory so that a simple log viewer
    // can show developer-level events to the user.
    //
    private static LinkedList<String> mSimpleLog;

    public static void Log(String level, String module, String msg) {
        // Lines look like "21/10 14:03:07 I/Settings: onCreate", without the year.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM HH:mm:ss");
        String t = df.format(new Date()) + " " + level + "/" + module + ": " + msg;
        // Create on demand in case init() has not been called yet
        if (mSimpleLog == null) {
            mSimpleLog = new LinkedList<String>();
        }
        mSimpleLog.add(t);
        // The check runs after each add, so a size of 1001 drops the oldest entry and the list
        // never holds more than 1000.
        if (mSimpleLog.size() > 1000) {
            mSimpleLog.removeFirst();
        }
    }

    public static void Log_e(String module, String msg) {
        Log.e(module, msg);
        Log("E", module, msg);
    }

    public static void Log_w(String module, String msg) {
        Log.w(module, msg);
        Log("W", module, msg);
    }

    public static void Log_i(String module,  String msg) {
        Log.i(module, msg);
        Log("I", module, msg);
    }

    /**
     * Entries come oldest first, each ending in a newline.
     */
    public static String getLog() {
        StringBuilder sb = new StringBuilder();
        for (String i : mSimpleLog) {
            sb.append(i).append("\n");
        }
        return sb.toString();
    }

}
