/*
 * Main screen that lists articles in a RecyclerView and keeps them current through FetchService's
 * local broadcasts. onCreate loads stored articles, logs tracking extras, may show a delayed
 * encouragement dialog, registers both receivers and schedules alarms. onResume starts a fetch,
 * which shows the progress bar until the hide-progress broadcast arrives. With the morning-action
 * extra, today's article opens in ViewerActivity two seconds later, either from stored data or
 * after the first fetch if nothing was stored. onDestroy unregisters the receivers that onCreate
 * registered.
 */
package com.ixlebex.topchretienumcj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

public class PagerActivity extends AppCompatActivity {

    private static final String mTag = "PagerActivity";

    /**
     * Intent extra keys read in onCreate. FetchService sets the GAI and morning-action extras on
     * its notification intent.
     */
    public static final String intentExtraGAIAction = "intentExtraGAIAction";
    public static final String intentExtraGAILabel = "intentExtraGAILabel";
    public static final String intentExtraMorningAction = "intentExtraMorningAction";
    public static final String intentExtraEncouragement = "intentExtraEncouragement";

    private ArticlesAdapter articlesAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Shared by onCreate and both receivers. It is replaced with a fresh Article.loadArticles
     * result each time the feed-updated broadcast arrives.
     */
    private List<Article> articleList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TrackingUtil.init(this);
        TrackingUtil.Log_i(mTag, "onCreate");

        progressBar = findViewById(R.id.progress_bar);

        {
            // When an action is present, one tracking event is logged, with the label added as
            // item_id when one is given. The label is removed from the intent after it is read.
            String GAIAction = getIntent().getStringExtra(intentExtraGAIAction);
            if (GAIAction != null) {
                String GAILabel = getIntent().getStringExtra(intentExtraGAILabel);
                    getIntent().removeExtra(intentExtraGAILabel);

                if (GAILabel == null) {
                    TrackingUtil.event("UMCJ", GAIAction);
                } else {
                    Bundle params = new Bundle();
                    params.putString("item_id", GAILabel);
                    TrackingUtil.event("UMCJ", GAIAction, params);
                }
            }
        }


        articleList = Article.loadArticles(this);

        {
            // The dialog is posted two seconds later, and the extra is removed only then, just
            // before the dialog is built.
            final String encouragement = getIntent().getStringExtra(intentExtraEncouragement);
            if (encouragement != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        getIntent().removeExtra(intentExtraEncouragement);
                        new AlertDialog.Builder(PagerActivity.this)
                                .setMessage(encouragement)
                                .setPositiveButton(PagerActivity.this.getString(R.string.dialog_button_ok), null)
                                .show();
                    }
                }, 2000);
            }
        }

        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        articlesAdapter = new ArticlesAdapter(articleList);
        recyclerView.setAdapter(articlesAdapter);

        LocalBroadcastManager.getInstance(this).registerReceiver(mFeedUpdateReceiver,
                new IntentFilter(FetchService.Broadcast_Feed_Updated));

        LocalBroadcastManager.getInstance(this).registerReceiver(mHideProgressReceiver,
                new IntentFilter(FetchService.Broadcast_Hide_Progress));

        FetchReceiver.setupAlarms(PagerActivity.this);
        Encouragement.schedule(this);

        // Removing the extra here keeps mHideProgressReceiver from repeating the lookup. The extra
        // stays set only when no articles were stored, so the receiver can open today's article
        // after the first fetch.
        if (getIntent().hasExtra(intentExtraMorningAction)
                && articleList != null && articleList.size() > 0) {
            getIntent().removeExtra(PagerActivity.intentExtraMorningAction);
            // Only the first article published today is opened, and return leaves onCreate,
            // skipping fetchNow and leaving the progress bar to the delayed runnable. If no
            // article is from today, the bar is not touched here, and the fetch started in
            // onResume hides it.
            for (final Article article : articleList) {
                if (article.pubDate != null && DateUtils.isToday(article.pubDate.getTime())) {
                    final SharedPreferences sharedPref = getSharedPreferences("PREF_NEW", Context.MODE_PRIVATE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            ViewerActivity.openToArticle(PagerActivity.this, article);
                            Bundle params = new Bundle();
                            params.putString("item_id", article.dateForLogging());
                            TrackingUtil.event("UMCJ", "Article_Tap", params);
                            // Records the opened article's guid in the PREF_NEW preferences, then
                            // redraws the list.
                            sharedPref.edit().putString(article.guid, article.guid).apply();
                            articlesAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 2000);

                    return;
                }
            }
        } else {
            // The bar is hidden first, then fetchNow shows it again until FetchService's hide
            // broadcast arrives.
            progressBar.setVisibility(View.GONE);
            fetchNow();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pager, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetches on every resume, including the one right after onCreate. On the normal launch
        // path this queues two requests with FetchService, which handles them one after the other.
        fetchNow();
        Encouragement.schedule(this);

        TrackingUtil.setScreen("UMCJ_Pages");
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFeedUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHideProgressReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);

            TrackingUtil.event("UMCJ", "Settings");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads from storage because the broadcast carries no payload. FetchService sends this
     * before the hide-progress broadcast, so articleList is already fresh when
     * mHideProgressReceiver runs.
     */
    private BroadcastReceiver mFeedUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TrackingUtil.Log_i(mTag, "apparently the feed has updated!");

            articleList = Article.loadArticles(PagerActivity.this);
            articlesAdapter.setArticleList(articleList);
            articlesAdapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver mHideProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Repeats onCreate's morning-action logic for the case where onCreate found no stored
            // articles and left the extra in place. Removing the extra makes this run once.
            if (getIntent().hasExtra(intentExtraMorningAction)
                    && articleList.size() > 0) {
                getIntent().removeExtra(PagerActivity.intentExtraMorningAction);
                for (final Article article : articleList) {
                    Log.i("CHEB", article.title);
                    if (article.pubDate != null && DateUtils.isToday(article.pubDate.getTime())) {
                        final SharedPreferences sharedPref = context.getSharedPreferences("PREF_NEW", Context.MODE_PRIVATE);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                ViewerActivity.openToArticle(context, article);
                                Bundle params = new Bundle();
                                params.putString("item_id", article.dateForLogging());
                                TrackingUtil.event("UMCJ", "Article_Tap", params);
                                sharedPref.edit().putString(article.guid, article.guid).apply();
                                articlesAdapter.notifyDataSetChanged();
                                progressBar.setVisibility(View.GONE);
                            }
                        }, 2000);

                        return;
                    }
                }
                // No article is from today, so the bar is hidden straight away instead of by a
                // delayed runnable.
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Passing false means a foreground refresh never posts a notification. The bar stays visible
     * until Broadcast_Hide_Progress, which FetchService sends after every fetch.
     */
    private void fetchNow() {
        // ask the service to fetch, without showing a notification
        Intent i = new Intent(this, FetchService.class);
        i.setAction("fetchNow");
        i.putExtra(FetchService.Extra_ShowNotification, false);
        startService(i);
        progressBar.setVisibility(View.VISIBLE);
    }

}
