/*
 * Runs the scheduled notification jobs: a morning notification with today's title, plus
 * encouragement messages at midday and in the evening. onStartJob routes on the job tag set by
 * JobDispatcherUtils. Each handler shows its notification, then always reschedules its own tag and
 * reports the job finished. The morning title comes from a JSON list cached in shared preferences,
 * fetched on a background AsyncTask when the cache has no entry for today. Encouragement text is
 * picked at random from the lines of a bundled asset, read once into a static field. Both kinds
 * post with notification id 0, so a newer one replaces the one on screen.
 */
package com.ixlebex.topchretienumcj.dispatcher;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.Pair;
import android.util.Log;

import com.ixlebex.topchretienumcj.FetcherUtil;
import com.ixlebex.topchretienumcj.NotificationTitle;
import com.ixlebex.topchretienumcj.PagerActivity;
import com.ixlebex.topchretienumcj.R;
import com.ixlebex.topchretienumcj.SettingsUtil;
import com.ixlebex.topchretienumcj.TrackingUtil;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MorningJobService extends JobService {

    public static final String TAG = MorningJobService.class.getSimpleName();
    /**
     * Lines of the encouragement asset, loaded lazily and shared by every instance in the process;
     * null until the first successful load.
     */
    private static String[] templates;
    /**
     * Date pattern for today, compared as a string against each title's pub_date; static and
     * shared.
     */
    private static SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Serves both as the preferences file name and as the key of the cached JSON inside that file.
     */
    private static final String PREF_MORNING = "pref_morning";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "onStartJob");
        // Morning work runs only when the daily-notification setting is on; with it off, or an
        // unknown tag, this returns false, meaning no work is pending.
        if(jobParameters.getTag().equals(JobDispatcherUtils.MORNING_TAG)) {
            if(SettingsUtil.getDailyNotification(getApplicationContext())) {
                doMorningJob(jobParameters);
            } else {
                return false;
            }
        }else if (jobParameters.getTag().equals(JobDispatcherUtils.DAY_TAG)){
            doDayJob(jobParameters);
        }else if(jobParameters.getTag().equals(JobDispatcherUtils.EVENING_TAG)){
            doEveningJob(jobParameters);
        }else {
            return false;
        }

        // true tells the dispatcher that work is ongoing; each handler calls jobFinished itself.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG, "onStopJob");
        // false asks the dispatcher not to reschedule a stopped job.
        return false;
    }

    public void doDayJob(JobParameters jobParameters) {
        try{
            Log.i(TAG, "doDayJob");
            showEncouragement(this);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Rescheduling sits in finally so the next job is queued even when showing the
            // notification throws; because jobs replace by tag, only one stays pending.
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
            JobDispatcherUtils.dispatchDayTask(dispatcher);
            // needsReschedule is false because the next run was already scheduled explicitly just
            // above.
            jobFinished(jobParameters, false);
            Log.i(TAG,"Day Job Finished");
        }
    }

    public void doEveningJob(JobParameters jobParameters) {
        try{
            Log.i(TAG, "doEveningJob");
            showEncouragement(this);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
            JobDispatcherUtils.dispatchEveningTask(dispatcher);
            jobFinished(jobParameters, false);
            Log.i(TAG,"Day Evening Finished");
        }
    }

    /**
     * Show the morning notification and schedule the next one.
     */
    public void doMorningJob(JobParameters jobParameters) {
        try {
            Log.i(TAG, "doMorningJob");
            // This can return before anything is posted, when the title fetch is handed to an
            // AsyncTask; the finally block still runs at once.
            showMorningNotification(this);
        }catch ( Exception e  ) {
            e.printStackTrace();
        } finally
        {
            // after we're done, schedule the next one
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
            JobDispatcherUtils.dispatchMorningTask(dispatcher);
            // tell the provided JobParameter that we're done with the work
            jobFinished(jobParameters, false);
            Log.i(TAG,"Morning Job Finished");
        }
    }

    private void showEncouragement(Context context) {
        loadTemplatesIfNecessary(context);
        // floor(length × random) gives an index from 0 to length−1; for example, 12 lines and a
        // random value of 0.5 give index 6.
        String message = templates[(int) Math.floor(templates.length * Math.random())];

        // prenom the template. Needs to be valid UTF8.
        message = message.replace("Prénom", SettingsUtil.getUserFirstName(context));

        // The chosen line has already had its first-name placeholder replaced; here it only gets
        // the display prefix.
        String notifMessage = "Encouragement : "+message;

        Intent resultIntent = new Intent(context, PagerActivity.class);
        // These extras tell PagerActivity that the tap came from an encouragement and carry the
        // message text.
        resultIntent.putExtra("intentExtraGAIAction",
                "EncouragementTap");
        resultIntent.putExtra("intentExtraEncouragement", message);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap delivers the latest message.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(notifMessage)
                .setTicker(notifMessage)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notifMessage))
                .setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The morning notification also uses id 0, so each replaces the other if it is still
        // shown.
        mNotificationManager.notify(0, mBuilder.build());
    }


    /*
     * Templates are read once from the bundled asset file and cached.
     */
    private static void loadTemplatesIfNecessary(Context context) {
        // A failed read leaves templates null, so the next call tries the asset again.
        if (templates == null) {
            templates = loadFromFile(context);
        }
    }

    protected static String[] loadFromFile(Context context) {
        String filename = "encouragements.txt";
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(filename);
        } catch (IOException e) {
            TrackingUtil.Log_e(TAG, "No asset file: " + filename);
        }

        // Used when the asset cannot be opened: a single built-in line, which gives a one-element
        // template array.
        String fileContents = "“Ta parole est une lampe qui éclaire mes pas, une lumière sur ma route.” (Ps 119:105)";

        if (inputStream != null) {
            try {
                fileContents = FetcherUtil.readEntireStream(inputStream);
                inputStream.close();
            } catch (IOException e) {
                TrackingUtil.Log_e(TAG, "Exception closing");
                try {
                    inputStream.close();
                } catch (IOException ex) {

                }
                // A read failure returns null rather than the built-in line.
                return null;
            }
        }

        // One template per line; split drops trailing empty strings, so a final newline adds no
        // empty template.
        return fileContents.split("\n");
    }

    private NotificationTitle loadTitles(SharedPreferences settings) throws MalformedURLException {
        NotificationTitle title = null;
        Pair<Integer, String> result = null;
        URL url = new URL(System.getProperty("umcj.titles.url", "https://www.site.example/daily/api"));
        // A synchronous network call; it runs off the main thread only because
        // showMorningNotification calls it from doInBackground.
        result = FetcherUtil.fetchUrlSync(url, null, "GET");
        Integer status = result.first;
        // Only a 200 response that parses is cached; any other status returns null and leaves the
        // old cache as it was.
        if (status == 200) {
            String data = result.second;
            title = parseTitles(data);
            // The raw JSON is cached so later runs can find today's entry without going to the
            // network.
            settings.edit().putString(PREF_MORNING, data).apply();
        }
        return title;
    }

    private NotificationTitle parseTitles(String stringData){
        // With no cached data this returns null, which makes showMorningNotification fetch.
        if (stringData != null) {
            Gson gson = new Gson();
            NotificationTitle[] data = gson.fromJson(stringData,
                    NotificationTitle[].class);

            // Today's date in the device's default time zone, in the same form as the pub_date
            // strings; the first entry that matches wins.
            String curDate = fmtOut.format(Calendar.getInstance().getTime());

            for (NotificationTitle article : data) {
                if (article.getPub_date().equals(curDate)) {
                    return article;
                }
            }
        }
        return null;
    }

    private void showMorningNotification(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences(
                PREF_MORNING, MODE_PRIVATE);

        String data = settings.getString(PREF_MORNING, null);
        // A cache from an earlier day usually has no entry for today, so it also leads to a fresh
        // fetch.
        NotificationTitle title = parseTitles(data);

        if (title == null) {
            // doInBackground fetches on a worker thread, and onPostExecute then posts on the main
            // thread, with null if the fetch failed.
            AsyncTask<Void, Void, NotificationTitle> task = new AsyncTask<Void, Void, NotificationTitle>() {
                @Override
                protected NotificationTitle doInBackground(Void... params) {
                    NotificationTitle title = null;
                    try {
                        title = loadTitles(settings);
                    } catch (MalformedURLException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    return title;
                }

                @Override
                protected void onPostExecute(NotificationTitle notificationTitle) {
                    super.onPostExecute(notificationTitle);
                    showMorningNotificationPush(context, notificationTitle);
                }
            };
            task.execute();
        }else{
            showMorningNotificationPush(context, title);
        }
    }


    private void showMorningNotificationPush(Context context, NotificationTitle title) {
        // A null title, from no entry for today or a failed fetch, means no notification is shown.
        if(title != null) {

            String notifTickerText = getPersonalizedTitleForNotification(context, title.getTitle());

            Intent resultIntent = new Intent(context, PagerActivity.class);
            // Marks the tap as coming from the morning notification.
            resultIntent.putExtra("intentExtraMorningAction",
                    "intentExtraMorningAction");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(notifTickerText)
                    .setTicker(notifTickerText)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notifTickerText))
                    .setContentIntent(resultPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(0, mBuilder.build());
        }
    }

    public String getPersonalizedTitleForNotification(Context context, String title){
        String firstname = SettingsUtil.getUserFirstName(context);

        // Every occurrence of the greeting placeholder becomes the first name; a null or empty
        // name leaves the title unchanged.
        if (firstname != null && !firstname.isEmpty()) {
            title = title.replace("Mon ami(e)", firstname);
        }
        return title;
    }
}
