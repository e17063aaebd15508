/*
 * Downloads the article feed on an IntentService worker thread and reports the outcome through
 * local broadcasts. Article.downloadFeed returns a result code and a list of articles. A failure
 * asks FetchReceiver to reschedule. New data sends the feed-updated broadcast, may show a
 * notification about the first article, and prefetches that article's large image. Whatever the
 * outcome, the hide-progress broadcast goes out and the intent is completed through FetchReceiver,
 * so listeners can always clear their progress bar.
 */
package com.ixlebex.topchretienumcj;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.util.List;

public class FetchService extends IntentService {

    private static final String mTag = "FetchService";

    /**
     * Boolean extra that defaults to true when absent, so only callers that pass false
     * (IntroActivity and PagerActivity.fetchNow) suppress the notification.
     */
    public static final String Extra_ShowNotification = "ShowNotification";

    /**
     * Sent only when the fetch produced new data, while Broadcast_Hide_Progress is sent after
     * every fetch.
     */
    public static final String Broadcast_Feed_Updated = "FetchService:Updated";
    public static final String Broadcast_Hide_Progress = "FetchService:Hide";

    public FetchService() {
        super("FetchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(mTag, "at your service");

        // Blocking network call, which is acceptable because IntentService runs onHandleIntent off
        // the main thread, one intent at a time.
        Pair<Integer, List<Article>> results = Article.downloadFeed(this);
        int resultCode = results.first.intValue();
        List<Article> serviceArticleList = results.second;

        if (resultCode == Article.FETCH_RESULT_FAILED.intValue()) {
            Log.i(mTag, "Fetch failed.");

            // reschedule the fetch
            FetchReceiver.rescheduleFetch(this);

        } else if (resultCode == Article.FETCH_RESULT_NOCHANGE.intValue()) {
            Log.i(mTag, "Fetch succeeded, but no change.");

        } else if (resultCode == Article.FETCH_RESULT_NEWDATA.intValue()) {
            Log.i(mTag, "Got new article data; broadcasting the good news.");

            Intent i = new Intent(FetchService.Broadcast_Feed_Updated);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

                // Both the caller's extra and the user's daily-notification setting must allow it,
                // and showNotification needs a non-empty list because it reads element 0.
                if (intent.getBooleanExtra(Extra_ShowNotification, true)) {
                    if (SettingsUtil.getDailyNotification(getApplicationContext())) {
                        showNotification(serviceArticleList);
                    }
                }

                if (serviceArticleList.size() > 0) {
                    // Picasso's fetch() loads the first article's large image into its cache
                    // without displaying it, so a later load can come from the cache.
                    Picasso.with(this)
                            .load(serviceArticleList.get(0).bigImage)
                            .fetch();
                }
        }

        // Runs on every branch, including failure and no change, so a visible progress bar is
        // always hidden.
        Intent i = new Intent(Broadcast_Hide_Progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        FetchReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds a low-priority, auto-cancelling notification whose text is the first article's title
     * personalised with the user's first name. Tapping it opens PagerActivity with a back stack
     * built from ViewerActivity's parents, carrying the morning-action and tracking extras.
     * Because the id is always 0, each notification replaces the previous one, and
     * FLAG_UPDATE_CURRENT refreshes the extras of the existing pending intent.
     */
    private void showNotification(List<Article> list) {
        String username = SettingsUtil.getUserFirstName(this);
        Article art = list.get(0);
        String str = art.personalizedTitle(username);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(str)
                        .setTicker(str)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                        .setPriority(NotificationCompat.PRIORITY_LOW);

        Intent resultIntent = new Intent(getApplicationContext(), PagerActivity.class);
        resultIntent.putExtra(PagerActivity.intentExtraMorningAction, PagerActivity.intentExtraMorningAction);
        resultIntent.putExtra(PagerActivity.intentExtraGAIAction, "Notification_Tap");
        resultIntent.putExtra(PagerActivity.intentExtraGAILabel, art.dateForLogging());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ViewerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }

}
