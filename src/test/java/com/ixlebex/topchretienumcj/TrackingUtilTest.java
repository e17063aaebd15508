/*
 * Checks two TrackingUtil behaviours. Calls made before init only log a "NO TRACKER" error, while
 * after init they reach the FirebaseAnalytics instance and are logged. The in-memory log keeps
 * only its last 1000 lines.
 */
package com.ixlebex.topchretienumcj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingUtilTest {

    @Test
    public void eventsReachAnalyticsOnlyAfterInit() {
        // Clears the static tracker by reflection, so the test starts uninitialised whatever ran
        // before it.
        ReflectionHelpers.setStaticField(TrackingUtil.class, "mFirebaseAnalytics", null);
        TrackingUtil.event("UMCJ", "Before");
        TrackingUtil.setScreen("Before");
        assertTrue(TrackingUtil.getLog().endsWith("E/TrackingUtil: NO TRACKER\n"));
        assertFalse(TrackingUtil.getLog().contains("UMCJ: Before"));

        TrackingUtil.init(RuntimeEnvironment.getApplication());
        assertEquals(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()),
                ReflectionHelpers.getStaticField(TrackingUtil.class, "mFirebaseAnalytics"));
        TrackingUtil.setScreen("Name");
        TrackingUtil.event("UMCJ", "After");
        String log = TrackingUtil.getLog();
        assertTrue(log.endsWith("I/TrackingUtil.event: UMCJ: After\n"));
        // Looks only from the last "Initialized" entry on, so errors logged earlier don't count.
        assertFalse(log.substring(log.lastIndexOf("I/TrackingUtil: Initialized")).contains("NO TRACKER"));
    }

    @Test
    public void logKeepsTheLastThousandLines() {
        for (int i = 0; i < 1005; i++) {
            TrackingUtil.Log_w("Test", "line " + i);
        }
        String[] lines = TrackingUtil.getLog().split("\n");
        assertEquals(1000, lines.length);
        assertTrue(lines[0].endsWith("W/Test: line 5"));
        assertTrue(lines[999].endsWith("W/Test: line 1004"));
    }
}
