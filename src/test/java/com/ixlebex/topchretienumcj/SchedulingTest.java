/*
 * Robolectric tests of the three daily jobs, morning, day and evening, scheduled as alarms whose
 * intents carry the job tag as their action. Firing an alarm and then running the started services
 * executes the job, and its notifications are read back. The morning job takes the day's title
 * from a JSON list fetched from umcj.titles.url or from the pref_morning cache. The day job posts
 * a line from encouragements.txt with the first name filled in.
 */
package com.ixlebex.topchretienumcj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixlebex.topchretienumcj.dispatcher.JobDispatcherUtils;
import com.ixlebex.topchretienumcj.dispatcher.MorningJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final SharedPreferences morningCache = app.getSharedPreferences("pref_morning", Context.MODE_PRIVATE);
    /**
     * Same pattern as pub_date in the default time zone, so the second entry of titles matches the
     * current date.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private final String titles = "[{\"pub_date\": \"2015-10-21\", \"title\": \"Hier\"}, {\"pub_date\": \"" + today
            + "\", \"title\": \"Mon ami(e), bonne journée\"}]";

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so a job's background fetch finishes inside
        // runStartedServices.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SettingsUtil.setUserFirstName(app, "Anne");
    }

    @After
    public void tearDown() {
        System.clearProperty("umcj.titles.url");
    }

    /**
     * Returns the scheduled alarm whose PendingIntent carries this action, or null when none is
     * scheduled, which the tests use to check cancellation.
     */
    private ScheduledAlarm alarmFor(String action) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private List<Notification> runJob(String tag) throws Exception {
        // Firing sends the PendingIntent, which starts the job's service; runStartedServices then
        // runs it to completion.
        alarms.fireAlarm(alarmFor(tag));
        AppStart.runStartedServices();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void morningJobFetchesTodaysTitleCachesItAndNotifies() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.bodies.put("/titles", titles);
            System.setProperty("umcj.titles.url", server.url("/titles"));
            Encouragement.scheduleOrClearForTodayFromSettings(app);

            List<Notification> posted = runJob(JobDispatcherUtils.MORNING_TAG);

            // Mon ami(e) in today's title becomes Anne, and the notification opens PagerActivity
            // with the morning extra.
            assertEquals("Anne, bonne journée", shadowOf(posted.get(0)).getContentText().toString());
            assertTrue(shadowOf(posted.get(0).contentIntent).getSavedIntent().hasExtra(PagerActivity.intentExtraMorningAction));
            // The whole fetched JSON, not only today's entry, is cached unchanged.
            assertEquals(titles, morningCache.getString("pref_morning", null));
            assertNotNull(alarmFor(JobDispatcherUtils.MORNING_TAG));
        }
    }

    @Test
    public void morningJobUsesTheCacheWithoutServerAndSkipsDaysWithoutEntry() throws Exception {
        // With the titles cached, the job notifies with no server and no URL property set.
        morningCache.edit().putString("pref_morning", titles).apply();
        Encouragement.scheduleOrClearForTodayFromSettings(app);
        assertEquals("Anne, bonne journée", shadowOf(runJob(JobDispatcherUtils.MORNING_TAG).get(0)).getContentText().toString());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        try (LocalServer server = new LocalServer()) {
            server.bodies.put("/titles", "[{\"pub_date\": \"2015-10-21\", \"title\": \"Hier\"}]");
            System.setProperty("umcj.titles.url", server.url("/titles"));
            // Clearing the cache forces the server's list, which lacks today's date, so nothing is
            // posted.
            morningCache.edit().clear().apply();
            assertTrue(runJob(JobDispatcherUtils.MORNING_TAG).isEmpty());
        }
    }

    @Test
    public void titlesThatDoNotParseAreNotCachedAndAreFetchedAgain() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.bodies.put("/titles", "<html>erreur</html>");
            System.setProperty("umcj.titles.url", server.url("/titles"));
            Encouragement.scheduleOrClearForTodayFromSettings(app);
            // A non-JSON answer posts nothing and caches nothing, so the next run asks the server
            // again and succeeds.
            assertTrue(runJob(JobDispatcherUtils.MORNING_TAG).isEmpty());
            assertNull(morningCache.getString("pref_morning", null));

            server.bodies.put("/titles", titles);
            assertEquals("Anne, bonne journée", shadowOf(runJob(JobDispatcherUtils.MORNING_TAG).get(0)).getContentText().toString());
        }
    }

    @Test
    public void morningJobEndsAtOnceWhenSwitchedOff() {
        Encouragement.scheduleOrClearForTodayFromSettings(app);
        SettingsUtil.setDailyNotification(app, false);
        // With the daily notification switched off after scheduling, the started MorningJobService
        // stops itself on start.
        alarms.fireAlarm(alarmFor(JobDispatcherUtils.MORNING_TAG));
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(shadowOf(Robolectric.buildService(MorningJobService.class, started).startCommand(0, 1).get()).isStoppedBySelf());
    }

    @Test
    public void dailyAlarmSchedulesDayJobThatPostsPersonalisedEncouragement() throws Exception {
        // Sets a daily alarm at 05:00 local time, repeating every AlarmManager.INTERVAL_DAY.
        Encouragement.schedule(app);
        ScheduledAlarm daily = alarmFor("mSchedulerAction");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        alarms.fireAlarm(daily);
        AppStart.runStartedServices();
        // After the daily alarm runs, the evening job is scheduled but the morning one is not.
        assertNull(alarmFor(JobDispatcherUtils.MORNING_TAG));
        assertNotNull(alarmFor(JobDispatcherUtils.EVENING_TAG));

        Notification posted = runJob(JobDispatcherUtils.DAY_TAG).get(0);

        // The message travels in the notification's intent; the content text is that message after
        // the Encouragement prefix, and it must equal a line of the asset with Prénom replaced by
        // the name.
        String message = shadowOf(posted.contentIntent).getSavedIntent().getStringExtra(PagerActivity.intentExtraEncouragement);
        assertEquals("Encouragement : " + message, shadowOf(posted).getContentText().toString());
        InputStream asset = app.getAssets().open("encouragements.txt");
        String lines = new String(asset.readAllBytes(), StandardCharsets.UTF_8).replace("Prénom", "Anne");
        assertTrue(Arrays.asList(lines.split("\n")).contains(message));
        assertNotNull(alarmFor(JobDispatcherUtils.DAY_TAG));
    }

    @Test
    public void switchedOffJobsAreCancelled() {
        Encouragement.scheduleOrClearForTodayFromSettings(app);
        SettingsUtil.setDailyNotification(app, false);
        SettingsUtil.setDailyEncouragement(app, false);
        // The evening job is independent: it stays scheduled with the other two off, and an
        // mSchedulerAction broadcast cancels it once its own switch is off.
        Encouragement.scheduleOrClearForTodayFromSettings(app);
        assertNull(alarmFor(JobDispatcherUtils.MORNING_TAG));
        assertNull(alarmFor(JobDispatcherUtils.DAY_TAG));
        assertNotNull(alarmFor(JobDispatcherUtils.EVENING_TAG));

        SettingsUtil.setEveningEncouragement(app, false);
        new Encouragement().onReceive(app, new Intent("mSchedulerAction"));
        assertNull(alarmFor(JobDispatcherUtils.EVENING_TAG));
    }

    @Test
    public void jobsRunAtEightNoonAndFivePlusUpToFiveHours() {
        Encouragement.scheduleOrClearForTodayFromSettings(app);
        // Each row gives the window's start hour and its spread in hours: morning at 8 with no
        // spread, day at 12 and evening at 17 with up to five hours.
        long[][] windows = {{8, 0}, {12, 5}, {17, 5}};
        String[] tags = {JobDispatcherUtils.MORNING_TAG, JobDispatcherUtils.DAY_TAG, JobDispatcherUtils.EVENING_TAG};
        for (int i = 0; i < tags.length; i++) {
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, (int) windows[i][0]);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            // A start hour already past today moves to tomorrow, as the job's next run would.
            if (next.getTimeInMillis() < System.currentTimeMillis()) {
                next.add(Calendar.DATE, 1);
            }
            // Lateness drops a fixed 20 s offset and must lie between −2 s and the spread plus 1
            // s; a day trigger at 15:00:20 gives 10,800,000 ms, inside 5 × 3600 × 1000 + 1000 =
            // 18,001,000.
            long late = alarmFor(tags[i]).getTriggerAtMs() - 20000 - next.getTimeInMillis();
            assertTrue(tags[i] + " " + late, late > -2000 && late < windows[i][1] * 3600 * 1000 + 1000);
        }
    }
}
