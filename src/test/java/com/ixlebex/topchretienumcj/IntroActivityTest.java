/*
 * Robolectric tests of the launch screen: the launcher intent resolves to IntroActivity, which
 * asks for a first name. A first run schedules alarms, starts a silent fetch and saves the trimmed
 * name; a later start skips straight to the article list.
 */
package com.ixlebex.topchretienumcj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherAsksForTheName() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        EditText editText = (EditText) activity.findViewById(R.id.editText);
        assertTrue(editText.isShown());
        assertEquals("Prénom", editText.getHint().toString());
    }

    @Test
    public void firstRunSchedulesOnceFetchesQuietlyAndSavesTheTrimmedName() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Creating the activity on a first run schedules three alarms and starts one fetch with
        // notifications off.
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FetchService.class.getName(), fetch.getComponent().getClassName());
        assertFalse(fetch.getBooleanExtra(FetchService.Extra_ShowNotification, true));

        // With the field empty, the button starts nothing and the activity stays open.
        activity.findViewById(R.id.button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.editText)).setText("  Anne ");
        // Surrounding spaces are trimmed before the name is saved; then the list opens and this
        // screen finishes.
        activity.findViewById(R.id.button).performClick();
        assertEquals("Anne", SettingsUtil.getUserFirstName(app));
        assertEquals(PagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        SettingsUtil.setDailyNotification(app, false);
        // With a name already stored, a new start forwards at once, starts no fetch and leaves the
        // alarm count at three.
        IntroActivity later = Robolectric.setupActivity(IntroActivity.class);
        assertEquals(PagerActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
