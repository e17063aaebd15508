/*
 * Loads the first name and three notification switches from SettingsUtil into the form in
 * onCreate. In onPause it compares each field with its stored value and writes only those that
 * differ. If any differed, it broadcasts "SettingsChangedIntent" locally and reschedules
 * encouragement notifications. The up arrow just finishes the activity, which still passes through
 * onPause, so leaving by any route saves. Three taps on the version text within two seconds open
 * the log viewer, through a gesture detector fed from that view's touch listener.
 */
package com.ixlebex.topchretienumcj;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

/**
 * an activity for changing user preferences
 * accepts changes when the activity is backgrounded or "back" is hit
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String name = SettingsUtil.getUserFirstName(this);
        ((EditText)findViewById(R.id.name)).setText(name);
        ((EditText)findViewById(R.id.name)).setSelection(name.length());
        // Keeps the keyboard closed on opening even though the name field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ((Switch) findViewById(R.id.switchNewArticle)).setChecked(SettingsUtil.getDailyNotification(this));
        ((Switch) findViewById(R.id.switchEncouragementDay)).setChecked(SettingsUtil.getDailyEncouragement(this));
        ((Switch) findViewById(R.id.switchEncouragementEvening)).setChecked(SettingsUtil.getEveningEncouragement(this));

        // The detector must exist before the touch listener below, which forwards every event to
        // it.
        mDetector = new GestureDetectorCompat(this ,new TripleGestureListener());
        findViewById(R.id.creditsVersion).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);
                // Returning true consumes each touch, so the view keeps receiving the events the
                // detector needs.
                return true;
            }
        });

        TextView creditsVersionTV = findViewById(R.id.creditsVersion);
        if (creditsVersionTV != null) {
            creditsVersionTV.setText(appVersionString(this));
        }

        // init must come before setScreen and Log_i; otherwise setScreen only logs "NO TRACKER"
        // and drops the screen event.
        TrackingUtil.init(this);
        TrackingUtil.setScreen("Settings");
        TrackingUtil.Log_i("Settings", "onCreate");
    }

    public static String appVersionString(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Shown as the version text when the package lookup fails.
        String versionName = "(unknown)";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing
        }
        return versionName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every item is reported as handled, not only home.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();    // Always call the superclass method first

        boolean somethingChanged = false;

        // User name
        {
            String name = ((EditText) findViewById(R.id.name)).getText().toString();
            // The raw text is compared but the trimmed text is stored, so "Anne " against a stored
            // "Anne" counts as a change and triggers the broadcast.
            if (!name.equals(SettingsUtil.getUserFirstName(this))) {
                somethingChanged = true;
                SettingsUtil.setUserFirstName(this, name.trim());
            }
        }

        // Daily notification
        {
            boolean value = ((Switch) findViewById(R.id.switchNewArticle)).isChecked();
            if (value != SettingsUtil.getDailyNotification(this)) {
                somethingChanged = true;
                SettingsUtil.setDailyNotification(this, value);
            }
        }

        // Daily encouragement
        {
            boolean value = ((Switch) findViewById(R.id.switchEncouragementDay)).isChecked();
            if (value != SettingsUtil.getDailyEncouragement(this)) {
                somethingChanged = true;
                SettingsUtil.setDailyEncouragement(this, value);
            }
        }

        // Evening encouragement
        {
            boolean value = ((Switch) findViewById(R.id.switchEncouragementEvening)).isChecked();
            if (value != SettingsUtil.getEveningEncouragement(this)) {
                somethingChanged = true;
                SettingsUtil.setEveningEncouragement(this, value);
            }
        }

        // Listeners such as PagerActivityFragment refresh their titles from this broadcast.
        if (somethingChanged) {
            // send a message to listeners so they can refresh their view if needed
            Intent sendableIntent = new Intent("SettingsChangedIntent");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.sendBroadcast(sendableIntent);

            // Only if the settings have changed, do we re-schedule (or cancel) the notifications.
            Encouragement.scheduleOrClearForTodayFromSettings(this);
        }
    }

    private GestureDetectorCompat mDetector;

    /**
     * Inner, not static, so it can call the activity's startActivity.
     */
    class TripleGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String mTag = "TripleGesture";

        private long tapStartTime;
        private long tapCount;

        public TripleGestureListener() {
            super();
            tapStartTime = 0;
            tapCount = 0;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Example: taps at 0, 800 and 1500 ms; the first sets the start to 0 with count 1, the
            // next two fall within 2000 ms, and the count reaches 3 and opens the viewer. A tap at
            // 1900 ms makes 4 and does nothing, while one at 2500 ms starts a new count. The
            // window runs from the first tap, not the last.
            long now = System.currentTimeMillis();
            long delta = now - tapStartTime;
            long timeout = 2000L;   // 2 seconds: time limit to count taps
            if (delta > timeout) {
                tapStartTime = now;
                tapCount = 1;
            } else {
                tapCount++;
                if (tapCount == 3) {
                    onTripleTap();
                }
            }
            // Returning true from onDown lets the detector keep handling the rest of the gesture.
            return true;
        }

        public void onTripleTap() {
            startActivity(new Intent(SettingsActivity.this, LogViewerActivity.class));
        }
    }
}
