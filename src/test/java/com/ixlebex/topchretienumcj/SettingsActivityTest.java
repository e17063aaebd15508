/*
 * Drives SettingsActivity under Robolectric after reaching it the way a user does, through the
 * settings item of the PagerActivity menu. One test checks that leaving the screen saves the
 * edited name and switch through SettingsUtil, sends one local "SettingsChangedIntent" broadcast
 * and adds two alarms, while a pause with no edits sends nothing. The other checks that the third
 * touch on the version label opens LogViewerActivity showing the whole TrackingUtil log, oldest
 * entry first.
 */
package com.ixlebex.topchretienumcj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the list's settings item and fully sets up SettingsActivity from the intent that
     * click really started.
     */
    private ActivityController<SettingsActivity> openFromList() {
        PagerActivity list = Robolectric.setupActivity(PagerActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    @Test
    public void leavingSavesChangesAndReschedulesOnlyWhenSomethingChanged() {
        // Stored before opening, so the name field is expected to come up prefilled with it.
        SettingsUtil.setUserFirstName(app, "Anne");
        final List<Intent> changes = new ArrayList<>();
        // Counts change broadcasts; delivery goes through the main looper, hence the idle calls
        // before each check.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter("SettingsChangedIntent"));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Pausing straight after setup with nothing edited must send no broadcast, and the alarm
        // count taken then is the baseline for the last check.
        ActivityController<SettingsActivity> controller = openFromList().pause();
        SettingsActivity settings = controller.get();
        assertEquals("Anne", ((EditText) settings.findViewById(R.id.name)).getText().toString());
        assertTrue(((Switch) settings.findViewById(R.id.switchEncouragementDay)).isChecked());
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.creditsVersion)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes.isEmpty());
        int scheduled = shadowOf(alarmManager).getScheduledAlarms().size();

        // The trailing space in the new name is expected to be trimmed to "Paul" when saved.
        controller.resume();
        ((EditText) settings.findViewById(R.id.name)).setText("Paul ");
        ((Switch) settings.findViewById(R.id.switchEncouragementDay)).setChecked(false);
        // The up button finishes the screen; the save is checked only after the pause that
        // follows.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Paul", SettingsUtil.getUserFirstName(app));
        assertFalse(SettingsUtil.getDailyEncouragement(app));
        // Two settings changed, yet exactly one broadcast arrives and two alarms are added over
        // the baseline.
        assertEquals(1, changes.size());
        assertEquals(scheduled + 2, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    /**
     * Sends a down and an up at (1,1), 50 ms apart, through dispatchTouchEvent, so the view gets a
     * real touch sequence rather than a direct click call.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void threeTapsOnTheVersionOpenTheLogOldestFirst() {
        SettingsActivity settings = openFromList().get();
        View version = settings.findViewById(R.id.creditsVersion);
        tap(version);
        tap(version);
        // After two taps nothing has started yet.
        assertNull(shadowOf(settings).getNextStartedActivity());
        tap(version);
        Intent log = shadowOf(settings).getNextStartedActivity();
        assertEquals(LogViewerActivity.class.getName(), log.getComponent().getClassName());

        // Logged after the tap but before the viewer is built, so the viewer must read the log
        // when it is created to show this line.
        TrackingUtil.Log_i("Test", "last line");
        LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class, log).setup().get();
        // The viewer's content is a ScrollView whose first child is the TextView holding the log.
        ScrollView content = (ScrollView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        String shown = ((TextView) content.getChildAt(0)).getText().toString();
        assertEquals(TrackingUtil.getLog(), shown);
        // The activity's onCreate entry comes before the newer test entry, and each entry ends
        // with a newline.
        assertTrue(shown.indexOf("I/Settings: onCreate") < shown.indexOf("I/Test: last line"));
        assertTrue(shown.endsWith("I/Test: last line\n"));
    }
}
