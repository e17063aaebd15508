/*
 * Opens ViewerActivity the way the list does and checks, through Robolectric's WebView shadow,
 * what the article page loads and where its links and menu items lead. The greeting placeholder in
 * the bundled article is replaced by the stored first name, and styles and zoom are injected once
 * the page finishes. Share, forward-to-friend and reply actions each start an intent carrying the
 * article's title and link. An unknown guid loads an error message and leaves both menu actions
 * without effect.
 */
package com.ixlebex.topchretienumcj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    /**
     * Link and title expected of the first bundled article; the title still holds the placeholder
     * that the body is expected to lose.
     */
    private static final String LINK = "https://feed.example/un-miracle-chaque-jour/2015-10-21";
    private static final String TITLE = "Mon ami(e), tu n'es jamais seul";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openFromList or directly by a test; started() reads it.
     */
    private ViewerActivity viewer;

    /** Opens the first bundled article as the list does, by tapping its row. */
    private ShadowWebView openFromList() {
        SettingsUtil.setUserFirstName(app, "Anne");
        PagerActivity list = Robolectric.setupActivity(PagerActivity.class);
        ((RecyclerView) list.findViewById(R.id.recycle_view)).getChildAt(0).performClick();
        viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        return shadowOf((WebView) viewer.findViewById(R.id.webview));
    }

    /**
     * Takes the next started intent off the queue, so each check sees only what the action just
     * before it started. Returns null when nothing started.
     */
    private Intent started() {
        return shadowOf(viewer).getNextStartedActivity();
    }

    @Test
    public void showsPersonalisedArticleInjectsStylesAndRoutesLinks() {
        ShadowWebView web = openFromList();
        assertEquals("http://site.example", web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<p>Anne, aujourd'hui encore"));
        assertFalse(web.getLastLoadDataWithBaseURL().data.contains("Mon ami(e)"));

        WebView view = (WebView) viewer.findViewById(R.id.webview);
        WebViewClient client = web.getWebViewClient();
        // Robolectric renders nothing, so the page-finished callback is called by hand to trigger
        // the injected script.
        client.onPageFinished(view, "http://site.example");
        assertTrue(web.getLastEvaluatedJavascript().contains(viewer.getString(R.string.style_overrides)));
        assertTrue(web.getLastEvaluatedJavascript().endsWith("document.body.style.zoom = 0.85"));

        // With no app registered for plain-text sends, the sharer link is intercepted and opened
        // as a view intent whose u parameter is replaced by the article link.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.facebook.com/sharer/sharer.php?u=x"));
        Intent sharer = started();
        assertEquals(Intent.ACTION_VIEW, sharer.getAction());
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + LINK, sharer.getDataString());
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        // Once a package answers plain-text sends, the same link goes straight to that package
        // with the article link as text.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        client.shouldOverrideUrlLoading(view, "https://www.facebook.com/sharer/sharer.php?u=x");
        Intent app = started();
        assertEquals("com.facebook.katana", app.getPackage());
        assertEquals(LINK, app.getStringExtra(Intent.EXTRA_TEXT));

        client.shouldOverrideUrlLoading(view, "https://forward-to-friend.com/umcj");
        // Forwarding opens a chooser. The mail intent it wraps has an empty mailto address, the
        // title as subject, and the link in both plain and HTML text.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(TITLE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Je voulais te partager cet article : " + LINK, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains(LINK));

        // Any other link opens unchanged in a view intent.
        client.shouldOverrideUrlLoading(view, "https://other.example/page");
        Intent other = started();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://other.example/page", other.getDataString());
    }

    @Test
    public void menuSharesAndRepliesAndPickedTargetIsLogged() {
        openFromList();
        shadowOf(viewer).clickMenuItem(R.id.menu_item_share);
        // Both menu items start choosers, so the wrapped intents are the ones checked.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(TITLE, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(LINK, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(viewer).clickMenuItem(R.id.menu_item_reply);
        Intent reply = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:daily@site.example", reply.getDataString());
        assertArrayEquals(new String[] {"daily@site.example"}, reply.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Re: " + TITLE, reply.getStringExtra(Intent.EXTRA_SUBJECT));

        // Called directly with a null first argument; the picked component must appear in the
        // logged Share_Success bundle.
        viewer.onShareTargetSelected(null, new Intent().setComponent(new ComponentName("com.mail", "com.mail.Send")));
        assertTrue(TrackingUtil.getLog().contains("Share_Success: Bundle[{Activity type=ComponentInfo{com.mail/com.mail.Send}"));
    }

    @Test
    public void unknownArticleShowsUnavailableMessage() {
        Intent intent = new Intent(app, ViewerActivity.class).putExtra(ViewerActivity.ARG_GUID, "nope");
        viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        // With no article for "nope", the web view gets the error string as plain data.
        assertEquals(viewer.getString(R.string.error_msg_article_unavailable),
                shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadData().data);
        shadowOf(viewer).clickMenuItem(R.id.menu_item_share);
        shadowOf(viewer).clickMenuItem(R.id.menu_item_reply);
        // Null here means neither menu click started anything.
        assertNull(started());
    }
}
