/*
 * Robolectric tests of fetching the article feed from a local HTTP server, reached by setting the
 * umcj.feed.url system property. Each test gets a fresh LocalServer and records, in order, the
 * actions of the feed-updated and hide-progress local broadcasts. fetchFromAlarm clears that
 * record, hands the daily alarm intent to FetchReceiver and runs the services it started. The
 * tests cover caching, broadcasts, notifications, the retry alarm, wake lock release, the
 * receiver's alarm setup, FetcherUtil's HTTP calls and ArticleParser.
 */
package com.ixlebex.topchretienumcj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread, where LocalBroadcastManager delivers, and read by the asserts
     * after the looper has run.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Points the feed URL at this test's server; tearDown clears the property so it does not
        // leak into other tests in the same JVM.
        System.setProperty("umcj.feed.url", server.url("/feed.xml"));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(FetchService.Broadcast_Feed_Updated);
        filter.addAction(FetchService.Broadcast_Hide_Progress);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("umcj.feed.url");
    }

    private void fetchFromAlarm() throws Exception {
        broadcasts.clear();
        // Calls onReceive directly instead of firing an alarm, then runs the started services so
        // the fetch has finished before any assert.
        new FetchReceiver().onReceive(app, new Intent("DailyRepeatingAlarm"));
        AppStart.runStartedServices();
    }

    private File cache() {
        return app.getFileStreamPath(Article.cachedArticlesFileName());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newFeedIsCachedBroadcastAndNotified() throws Exception {
        SettingsUtil.setUserFirstName(app, "Anne");
        String feed = LocalServer.rss(LocalServer.item("g1", "Mon ami(e), bonjour", new Date()));
        server.bodies.put("/feed.xml", feed);

        fetchFromAlarm();

        assertEquals(feed, new String(Files.readAllBytes(cache().toPath()), "UTF-8"));
        // A new feed sends exactly these two broadcasts, Feed_Updated before Hide_Progress.
        assertEquals(List.of(FetchService.Broadcast_Feed_Updated, FetchService.Broadcast_Hide_Progress), broadcasts);
        assertEquals("Anne, bonjour", shadowOf(notifications().get(0)).getContentText().toString());
        // The wake lock held while fetching must be released once the service is done.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sameFeedWritesNothingAndNoNotificationWhenAsked() throws Exception {
        String feed = LocalServer.rss(LocalServer.item("g1", "Bonjour", new Date()));
        server.bodies.put("/feed.xml", feed);
        // Started directly with ShowNotification false, the service still caches the feed but
        // posts nothing.
        app.startService(new Intent(app, FetchService.class).putExtra(FetchService.Extra_ShowNotification, false));
        AppStart.runStartedServices();
        assertTrue(cache().exists());
        assertTrue(notifications().isEmpty());

        // The appended marker shows that the second fetch leaves the cache alone and sends only
        // Hide_Progress, even though the file's bytes now differ from the server's body.
        Files.write(cache().toPath(), (feed + "<!-- kept -->").getBytes("UTF-8"));
        fetchFromAlarm();

        assertTrue(new String(Files.readAllBytes(cache().toPath()), "UTF-8").endsWith("<!-- kept -->"));
        assertEquals(List.of(FetchService.Broadcast_Hide_Progress), broadcasts);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void itemWithoutGuidContentOrReadableDateIsNotifiedComparedListedAndOpened() throws Exception {
        SettingsUtil.setUserFirstName(app, "Anne");
        // An item with only a title and a pubDate the parser cannot read is still notified with
        // its title.
        server.bodies.put("/feed.xml", LocalServer.rss("<item><title>Sans date</title><pubDate>18/12/2026</pubDate></item>"));
        fetchFromAlarm();
        assertEquals("Sans date", shadowOf(notifications().get(0)).getContentText().toString());
        // Fetching the same body again is treated as unchanged: only Hide_Progress is sent.
        fetchFromAlarm();
        assertEquals(List.of(FetchService.Broadcast_Hide_Progress), broadcasts);

        Intent morning = new Intent(app, PagerActivity.class).putExtra(PagerActivity.intentExtraMorningAction, "x");
        PagerActivity list = Robolectric.buildActivity(PagerActivity.class, morning).setup().get();
        View row = ((RecyclerView) list.findViewById(R.id.recycle_view)).getChildAt(0);
        // The date cell stays empty when the pubDate did not parse.
        assertEquals("", ((TextView) row.findViewById(R.id.txt_date)).getText().toString());
        PagerActivityFragment page = PagerActivityFragment.create(null);
        list.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals("Sans date", ((TextView) page.getView().findViewById(R.id.txt_title)).getText().toString());
        row.performClick();
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // With no content, the viewer loads no HTML data into the WebView.
        assertNull(shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadData());
    }

    @Test
    public void failedFetchSetsRetryAlarmInThirtyMinutes() throws Exception {
        // Three failures, tried in turn: no body mapped, so a 404; a page that is not RSS; and
        // valid RSS with no items.
        String[] failures = {null, "<html>pas un flux</html>", LocalServer.rss()};
        for (String body : failures) {
            if (body != null) {
                server.bodies.put("/feed.xml", body);
            }
            fetchFromAlarm();

            // Each failure writes no cache, sends only Hide_Progress and schedules RetryFetch
            // about 30 × 60 × 1000 = 1,800,000 ms ahead, with 5000 ms of slack for elapsed test
            // time.
            assertFalse(cache().exists());
            assertEquals(List.of(FetchService.Broadcast_Hide_Progress), broadcasts);
            ScheduledAlarm retry = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            assertEquals(30 * 60 * 1000, retry.getTriggerAtMs() - System.currentTimeMillis(), 5000);
            assertEquals("RetryFetch", shadowOf(retry.operation).getSavedIntent().getAction());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test
    public void receiverSetsAlarmsOnBootStartsFetchOnAlarmAndIgnoresOthers() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Boot and package-replaced both schedule the repeating fetch alarm: the first trigger
        // falls at 8 h with a minute below 20 in the Europe/Brussels zone, and it repeats every 3
        // × 60 × 60 × 1000 = 10,800,000 ms.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            new FetchReceiver().onReceive(app, new Intent(action));
            ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
            Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Europe/Brussels"));
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
            assertTrue(at.get(Calendar.MINUTE) < 20);
            assertEquals(3 * 60 * 60 * 1000, alarm.getIntervalMs());
            assertEquals("DailyRepeatingAlarm", shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // Setting the alarms starts no fetch.
        assertNull(shadowOf(app).getNextStartedService());

        new FetchReceiver().onReceive(app, new Intent("RetryFetch"));
        assertEquals(FetchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // RetryFetch starts FetchService and leaves a wake lock held for the service to release.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        new FetchReceiver().onReceive(app, new Intent("SomethingElse"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    @Test
    public void fetcherUtilPostsFormAndCallsBackOnUiThread() throws Exception {
        server.bodies.put("/api", "réponse");
        final List<Object> result = new ArrayList<>();
        FetcherUtil task = new FetcherUtil();
        task.httpMethod = "POST";
        task.postDataParams = new JSONObject().put("prenom", "Anne Marie");
        // Records whether the callback runs on the main thread, then the status code and the body.
        task.callback = (code, body) -> {
            result.add(Thread.currentThread() == app.getMainLooper().getThread());
            result.add(code);
            result.add(body);
        };
        task.execute(new URL(server.url("/api")));
        // The task runs on a background thread, so waitFor polls its status while idling the main
        // looper to deliver the callback.
        LocalServer.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals(List.of(true, 200, "réponse"), result);
        assertEquals("POST", server.lastMethod);
        // The JSON params are sent form-encoded, so the space in Anne Marie becomes a plus sign.
        assertEquals("prenom=Anne+Marie", server.lastBody);
        assertEquals("réponse", FetcherUtil.stringWithContentsOfUrl(server.url("/api")));
        // A 404 answer yields null.
        assertNull(FetcherUtil.stringWithContentsOfUrl(server.url("/missing")));
    }

    @Test
    public void parserFindsBigImageAndDate() throws Exception {
        // An img with id appIdImg is chosen over an earlier 550-wide mcnImage.
        assertEquals("https://img.example/a.jpg", ArticleParser.findBigImageIn(
                "<img src=\"https://img.example/x.jpg\" width=\"550\" class=\"mcnImage\">"
                        + "<img id=\"appIdImg\" src=\"https://img.example/a.jpg\">"));
        // Without appIdImg, the mcnImage of width 550 is chosen over the 100-wide one, even with
        // src written last.
        assertEquals("https://img.example/b.jpg", ArticleParser.findBigImageIn(
                "<img src=\"https://img.example/s.jpg\" width=\"100\" class=\"mcnImage\">"
                        + "<img align=\"center\" width=\"550\" class=\"mcnImage\" src=\"https://img.example/b.jpg\">"));
        assertNull(ArticleParser.findBigImageIn("<p>pas d'image</p><img src=\"https://img.example/c.jpg\">"));
        assertEquals(1445400000000L, ArticleParser.parseIntoDate("Wed, 21 Oct 2015 06:00:00 +0200").getTime());
        assertNull(ArticleParser.parseIntoDate("2015-10-21"));

        Date date = new Date(1445400000000L);
        // An extra category element after the description still yields both items in order, with
        // date, content and guid.
        String withCategory = LocalServer.item("g1", "Bonjour", date).replace("</description>", "</description><category>Foi</category>");
        List<Article> items = ArticleParser.articlesIn(new ByteArrayInputStream(
                LocalServer.rss(withCategory, LocalServer.item("g2", "Salut", date)).getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, items.size());
        assertEquals(date, items.get(0).pubDate);
        assertTrue(items.get(0).contentHtml.contains("Bonjour"));
        assertEquals("g2", items.get(1).guid);
    }
}
