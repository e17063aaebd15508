/*
 * Robolectric tests of the article list and the single-article page, fed from a cached RSS file
 * instead of the network. setUp aligns the clock, stores the first name Anne and writes a two-item
 * feed, so each test starts with one article dated now and one dated in 2015. The tests check
 * personalised titles, date text, the new badge, opening and marking an article read, reactions to
 * local broadcasts, and the delayed actions that intent extras trigger.
 */
package com.ixlebex.topchretienumcj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Aligns the framework clock with the real one, so items built with new Date() and the
        // app's notion of now agree.
        AppStart.syncClock();
        SettingsUtil.setUserFirstName(app, "Anne");
        // The first title carries the Mon ami(e) placeholder that the list replaces with the first
        // name; the second has a fixed past date whose formatted text the first test checks.
        cacheFeed(LocalServer.item("today", "Mon ami(e), bonjour", new Date()),
                LocalServer.item("old", "Hier", ArticleParser.parseIntoDate("Wed, 21 Oct 2015 06:00:00 +0200")));
    }

    private void cacheFeed(String... items) throws Exception {
        // Writes the feed straight to the file the app reads its cache from, so the activity loads
        // it without any fetch.
        Files.write(app.getFileStreamPath(Article.cachedArticlesFileName()).toPath(), LocalServer.rss(items).getBytes("UTF-8"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Both the new label and the red line must be VISIBLE when shown and GONE, not INVISIBLE,
     * otherwise.
     */
    private static void assertBadge(boolean shown, View row) {
        assertEquals(shown ? View.VISIBLE : View.GONE, row.findViewById(R.id.txt_new).getVisibility());
        assertEquals(shown ? View.VISIBLE : View.GONE, row.findViewById(R.id.red_line).getVisibility());
    }

    /**
     * Consumes the next started activity, checks that it is the viewer and returns its guid extra;
     * if nothing was started, started is null and this throws a NullPointerException.
     */
    private static String startedGuid(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra(ViewerActivity.ARG_GUID);
    }

    private static boolean isRead(String guid) {
        // A guid counts as read once it is stored as a key in the PREF_NEW preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREF_NEW", Context.MODE_PRIVATE).contains(guid);
    }

    @Test
    public void listShowsPersonalisedRowsAndOpensTheTappedArticle() throws Exception {
        PagerActivity activity = Robolectric.setupActivity(PagerActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycle_view);
        View first = list.getChildAt(0);
        assertEquals("Anne, bonjour", text(first, R.id.txt_title));
        assertEquals("Mercredi 21 Octobre 2015", text(list.getChildAt(1), R.id.txt_date));
        // Before anything is read, the item dated now shows the badge and the 2015 item does not.
        assertBadge(true, first);
        assertBadge(false, list.getChildAt(1));
        assertEquals(R.drawable.ic_cloud_off_black,
                shadowOf(((ImageView) first.findViewById(R.id.squareImage)).getDrawable()).getCreatedFromResId());

        first.performClick();
        assertEquals("today", startedGuid(activity));
        assertTrue(isRead("today"));
        // The rows are rebound only after notifyDataSetChanged and a looper pass, which is why the
        // badge on the first row is checked after idle.
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(1).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertBadge(false, list.getChildAt(0));

        View progress = activity.findViewById(R.id.progress_bar);
        // The progress bar stays visible until the Hide_Progress broadcast arrives;
        // LocalBroadcastManager delivers through the main looper, hence the idle.
        assertEquals(View.VISIBLE, progress.getVisibility());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FetchService.Broadcast_Hide_Progress));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());

        cacheFeed(LocalServer.item("new", "Nouveau titre", new Date()));
        // The Feed_Updated broadcast makes the list reload the rewritten cache, leaving only the
        // single new item.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FetchService.Broadcast_Feed_Updated));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nouveau titre", text(list.getChildAt(0), R.id.txt_title));
        assertEquals(1, list.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void encouragementAndMorningExtrasActAfterTwoSeconds() {
        // The encouragement text appears in a dialog only after two seconds: nothing at 1900 ms,
        // the dialog once 100 ms more have passed.
        Intent encouragement = new Intent(app, PagerActivity.class).putExtra(PagerActivity.intentExtraEncouragement, "Courage Anne");
        Robolectric.buildActivity(PagerActivity.class, encouragement).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Courage Anne", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The morning extra opens the article dated now after the same delay and marks it read.
        Intent morning = new Intent(app, PagerActivity.class).putExtra(PagerActivity.intentExtraMorningAction, "x");
        PagerActivity activity = Robolectric.buildActivity(PagerActivity.class, morning).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("today", startedGuid(activity));
        assertTrue(isRead("today"));
    }

    @Test
    public void articlePageShowsOneArticleOpensItAndFollowsTheName() {
        PagerActivity host = Robolectric.setupActivity(PagerActivity.class);
        PagerActivityFragment page = PagerActivityFragment.create("today");
        // commitNow attaches the page synchronously, so its view exists before the asserts.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        View root = page.getView();
        assertEquals("Anne, bonjour", text(root, R.id.txt_title));
        assertBadge(true, root);

        root.performClick();
        assertEquals("today", startedGuid(host));
        assertTrue(isRead("today"));

        SettingsUtil.setUserFirstName(app, "Paul");
        // After the name changes, the SettingsChangedIntent broadcast alone rewrites the title on
        // the view already shown.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SettingsChangedIntent"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paul, bonjour", text(root, R.id.txt_title));

        // With a 300 container and a 90 date, a 200 title stays visible and a 220 title is set
        // GONE; the exact threshold lies between those two.
        PagerActivityFragment.HeightWrapper heights = new PagerActivityFragment.HeightWrapper();
        heights.heightContainer = 300;
        heights.heightTitle = 200;
        heights.heightDate = 90;
        page.tryHideTitleIfNeeded(heights);
        assertEquals(View.VISIBLE, root.findViewById(R.id.txt_title).getVisibility());
        heights.heightTitle = 220;
        page.tryHideTitleIfNeeded(heights);
        assertEquals(View.GONE, root.findViewById(R.id.txt_title).getVisibility());

        // An unknown guid gives a page with empty title and date rather than an error.
        PagerActivityFragment unknown = PagerActivityFragment.create("nope");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, unknown).commitNow();
        assertEquals("", text(unknown.getView(), R.id.txt_title));
        assertEquals("", text(unknown.getView(), R.id.txt_date));
    }
}
