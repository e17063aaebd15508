/*
 * Displays one stored article in a WebView and offers share, reply, email and social-share actions
 * around it. Callers build an intent that carries only the article guid. onCreate reloads the
 * article list, finds the match, personalizes its HTML with the user's first name and loads it. A
 * custom WebViewClient injects style overrides once a page finishes and sends every link click to
 * maybeOverrideRequest. The matched article stays in mArticle, which every menu and link handler
 * reads for its title, link and logging date; initUI must run before anything touches mWebView
 * because it is the only place that field is set.
 */
package com.ixlebex.topchretienumcj;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

/**
 * Show an article using a WebView
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class ViewerActivity extends AppCompatActivity
                            implements ShareActionProvider.OnShareTargetSelectedListener {

    public static final String mTag = "ViewerActivity";
    /**
     * Intent extra key written by createIntentToViewArticle and read back in onCreate.
     */
    public static final String ARG_GUID = "guid";

    private WebView mWebView = null;
    /**
     * Set in onCreate only when a stored article's guid matches the intent extra, and null
     * otherwise; the share, reply, email and social-share handlers all read it.
     */
    private Article mArticle = null;

    /**
     * Create intent to open ourselves up with the given Article.
     */
    public static Intent createIntentToViewArticle(Context context, Article article) {
        Intent intent = new Intent(context, ViewerActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets this intent be started from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the guid travels in the intent; onCreate looks the full article up again from
        // storage.
        intent.putExtra(ViewerActivity.ARG_GUID, article.guid);
        return intent;
    }

    /**
     * Open viewer to the given article.
     */
    public static void openToArticle(Context context, Article article) {
        context.startActivity(createIntentToViewArticle(context, article));
    }

    /*------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initUI must come first: it inflates the layout and assigns mWebView, which the rest of
        // onCreate uses.
        initUI();
        // Tracking is initialized before its first log call on the next line.
        TrackingUtil.init(this);
        TrackingUtil.Log_i("ViewerA", "onCreate");

        // Load the article from intent parameters
        String guid = getIntent().getStringExtra(ARG_GUID);
        // The loop has no break, so if two stored articles share a guid the last one wins. A
        // missing extra gives a null guid, which matches only an article stored without a guid.
        List<Article> articles = Article.loadArticles(this);
        for (Article a : articles) {
            if (ObjectsCompat.equals(a.guid, guid)) {
                mArticle = a;
            }
        }

        // load the article into the webview
        if (mArticle != null) {
            // Personalize the article with the user's first name.
            String contentHTML = mArticle.contentHtml;

            String firstname = SettingsUtil.getUserFirstName(this);

            if (!firstname.isEmpty() && contentHTML != null) {
                // Every occurrence of the placeholder greeting is replaced; with an empty first
                // name, or an article without HTML, the HTML is left as stored.
                contentHTML = contentHTML.replace("Mon ami(e)", firstname);
            }

            // JavaScript must be on for the style injection that injectCSS performs through
            // evaluateJavascript.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WebViewClient() { // Inject or divert.
                @Override public void onPageFinished(WebView view, String url) {
                    // Styles are added only after the page has loaded, so the injected script can
                    // find document.body.
                    injectCSS(view);
                    super.onPageFinished(view, url);
                }

                @SuppressWarnings("deprecation")
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // maybeOverrideRequest always returns true, so no link ever navigates inside
                    // this WebView; each click is handed to another app or handler.
                    return maybeOverrideRequest(view, url);
                }
            });
            // The base URL lets relative links and resources in the article HTML resolve; a null
            // MIME type falls back to the WebView default of HTML.
            mWebView.loadDataWithBaseURL("http://site.example", contentHTML, null, "utf-8", null);

            // Log analytics
            Bundle parameters = new Bundle();
            // The article's logging date serves as the analytics item id here and in every handler
            // below.
            parameters.putString(FirebaseAnalytics.Param.ITEM_ID, mArticle.dateForLogging());
            TrackingUtil.event("", "Screen_UMCJ_Viewer", parameters);
        } else {
            // When no article matched, an error string resource is shown instead of content.
            mWebView.loadData(getString(R.string.error_msg_article_unavailable), null, "utf-8");
        }

        // Setup any necessary alarms
        FetchReceiver.setupAlarms(this);

        // Setup any necessary push notifications
        Encouragement.schedule(this);
    }

    @SuppressWarnings("SameParameterValue")
    public void injectCSS(WebView view) {
        // evaluateJavascript exists only from KitKat on; older systems get no overrides and only a
        // log line.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String js;
            String cssOverrides = view.getContext().getString(R.string.style_overrides);
            // The CSS is pasted inside a double-quoted JavaScript string literal, so a double
            // quote would end that literal early and break the script; such CSS is rejected whole.
            if (cssOverrides.contains("\"")) {
                TrackingUtil.Log_e(mTag, "BAD INJECTION CSS: it must not contain quotes. Bailing.");
                return;
            }
            js = "var node = document.createElement('style'); node.innerHTML = "
                + "\"" + cssOverrides + "\"; "
                + "document.body.appendChild(node);";

            // On medium/small screens, zoom out. This is brittle, but hey. It works.
            int screenLayout = getResources().getConfiguration().screenLayout;
            // The mask keeps only the size-class bits of screenLayout, dropping the other layout
            // bits packed into the same int.
            int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            if ((screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)
                    || (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
                // Appended after the style statement, so one script both adds the styles and sets
                // a 0.85 zoom on small and normal screens; large and xlarge screens keep full
                // size.
                js += " document.body.style.zoom = 0.85";
            }

            view.evaluateJavascript(js, null);
        } else {
            TrackingUtil.Log_i(mTag, "NOT inserting CSS; the OS is too old");
        }
    }
    /*------------------------------------------------------------------------------------*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Initialize toolbar after constructor
     */
    private void initUI() {
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_viewer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar installs it; the
        // up arrow then arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mWebView = findViewById(R.id.webview);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setFocusable(true);
        // WebView debugging on debuggable builds
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is switched on only when the app is built debuggable.
            if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * Handle popup action bar item events
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up only closes this activity, returning to whatever started it.
                finish(); // go back
                break;

            case R.id.menu_item_share:
                doShare();
                break;

            case R.id.menu_item_reply:
                doReply();
                break;
        }
        // Every item is reported as handled, including ids not listed above.
        return true;
    }

    /*
     * Helper functions
     */
    public boolean maybeOverrideRequest(WebView view, String url) {
        Intent intent;

        // Matching is by substring anywhere in the URL and follows this order: the social-share
        // link becomes a native send and the forward link becomes an email composer.
        if (url.contains("//www.facebook.com/sharer/")) {
            doFacebook();
        } else if (url.contains("forward-to-friend.com/")) {
            doEmail();
        } else {
            // By default, just fire the URL to the system in a new activitiy.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Any other link, including plain article links, goes to whichever app handles
            // ACTION_VIEW for that URI.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ;   // no app handles this link: nothing to do
            }
        }

        return true;    // yes, we handled it
    }

    /**
     * Share
     */
    public void doShare() {
        if (mArticle == null) {
            return;     // no article to share
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mArticle.title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, mArticle.link);
        sharingIntent.setType("text/plain");
        // The article title is the subject and its link is the body text, offered through the
        // system chooser.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));

        // Log analytics
        Bundle parameters = new Bundle();
        parameters.putString(FirebaseAnalytics.Param.ITEM_ID, mArticle.dateForLogging());
        TrackingUtil.event("UMCJ", "Share_Tapped", parameters);
    }

    /**
     * Reply
     */
    public void doReply() {
        if (mArticle == null) {
            return;     // no article to reply to
        }
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the recipient appears
        // both in EXTRA_EMAIL and in the URI.
        Intent sharingIntent = new Intent(Intent.ACTION_SENDTO);
        sharingIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{
                        "daily@site.example"
                });
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Re: " + mArticle.title);
        sharingIntent.setType("text/plain");
        sharingIntent.setData(Uri.parse("mailto:daily@site.example"));
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.intent_chooser_email)));

        // Log analytics
        Bundle parameters = new Bundle();
        parameters.putString(FirebaseAnalytics.Param.ITEM_ID, mArticle.dateForLogging());
        TrackingUtil.event("UMCJ", "Reply_Tapped", parameters);
    }

    /**
     * Email
     */
    public void doEmail() {
        // String.replace swaps every %s in the resource text for the article link; for example, a
        // template "Read %s" becomes "Read " followed by the link. Both plain and HTML bodies are
        // sent.
        String body_html = getString(R.string.email_html).replace("%s", mArticle.link);
        String body_text = getString(R.string.email_text).replace("%s", mArticle.link);
        Intent sharingIntent = new Intent(Intent.ACTION_SENDTO);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mArticle.title);
        sharingIntent.setType("text/plain");
        // A bare mailto with no address leaves the recipient for the user to fill in.
        sharingIntent.setData(Uri.parse("mailto:"));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body_text);
        sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, body_html);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.intent_chooser_email)));

        // Log analytics
        Bundle parameters = new Bundle();
        parameters.putString(FirebaseAnalytics.Param.ITEM_ID, mArticle.dateForLogging());
        TrackingUtil.event("UMCJ", "Email_Tapped", parameters);
    }

    /**
     * Facebook
     */
    public void doFacebook() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, mArticle.link);
        boolean foundFacebookClient = false;

        // Lists every activity that can take this plain-text ACTION_SEND. The first one whose
        // package name, lowercased, starts with the checked prefix is targeted directly.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : resInfo) {

            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                intent.setPackage(info.activityInfo.packageName);
                foundFacebookClient = true;
                break;
            }
        }

        // When no matching app is installed, the send intent is replaced entirely by an
        // ACTION_VIEW of a web share page carrying the link.
        if (!foundFacebookClient) {
            String sharerURL = "https://www.facebook.com/sharer/sharer.php?u=" + mArticle.link;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerURL));
        }
        startActivity(intent);

        // Log analytics
        Bundle parameters = new Bundle();
        parameters.putString(FirebaseAnalytics.Param.ITEM_ID, mArticle.dateForLogging());
        TrackingUtil.event("UMCJ", "Facebook_Tapped", parameters);
    }

    /**
     * Share Analytics Event Handler
     *
     * Logs which share target the user picked.
     */
    @Override
    public boolean onShareTargetSelected(ShareActionProvider provider, Intent intent) {
        // The string form of the chosen component is logged as the share activity type.
        String shareActivity = intent.getComponent().toString();

        Bundle parameters = new Bundle();
        parameters.putString(FirebaseAnalytics.Param.ITEM_ID, mArticle.dateForLogging());
        parameters.putString("Activity type", shareActivity);
        TrackingUtil.event("UMCJ", "Share_Success", parameters);

        return false;
    }
}
