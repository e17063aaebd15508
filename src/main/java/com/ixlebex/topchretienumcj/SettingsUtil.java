/*
 * Reads and writes the user's settings in one private SharedPreferences file, opened afresh
 * through prefs by every getter and setter. Setters use apply, so the new value is visible in
 * memory at once and reaches disk later, and a getter called right after a setter already sees it.
 */
package com.ixlebex.topchretienumcj;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in SharedPreferences: the first name and three notification
 * switches, each on until switched off.
 */
public class SettingsUtil {
    /**
     * The file name and the four keys are the stored format: renaming any of them makes existing
     * installs lose that stored value.
     */
    private static final String PREFS = "Settings";
    private static final String KEY_FIRST_NAME = "UserFirstName";
    private static final String KEY_DAILY_NOTIFICATION = "DailyNotification";
    private static final String KEY_DAILY_ENCOURAGEMENT = "DailyEncouragement";
    private static final String KEY_EVENING_ENCOURAGEMENT = "EveningEncouragement";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getUserFirstName(Context context) {
        // An unset name reads back as the empty string.
        return prefs(context).getString(KEY_FIRST_NAME, "");
    }

    public static void setUserFirstName(Context context, String name) {
        prefs(context).edit().putString(KEY_FIRST_NAME, name).apply();
    }

    public static boolean getDailyNotification(Context context) {
        // Default true: each switch counts as on until its setter has stored false.
        return prefs(context).getBoolean(KEY_DAILY_NOTIFICATION, true);
    }

    public static void setDailyNotification(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_DAILY_NOTIFICATION, value).apply();
    }

    public static boolean getDailyEncouragement(Context context) {
        return prefs(context).getBoolean(KEY_DAILY_ENCOURAGEMENT, true);
    }

    public static void setDailyEncouragement(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_DAILY_ENCOURAGEMENT, value).apply();
    }

    public static boolean getEveningEncouragement(Context context) {
        return prefs(context).getBoolean(KEY_EVENING_ENCOURAGEMENT, true);
    }

    public static void setEveningEncouragement(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_EVENING_ENCOURAGEMENT, value).apply();
    }
}
