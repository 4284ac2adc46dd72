/*
 * Starts AppActivity under Robolectric and then calls NativeHelper's openUrl, vibrate and
 * setScreenOn with the same string arguments the game sends. Each test checks the visible effect:
 * the intent the activity launched, what the shadow vibrator recorded, or the keep-screen-on
 * window flag.
 */
package com.quanenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/** openUrl, vibrate and setScreenOn, called as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

    @Test
    public void openUrlStartsAViewIntent() {
        // setup() drives the activity through create, start and resume, so AppActivity.onCreate
        // has already passed this activity to NativeHelper.init.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The URL, query string included, must reach the VIEW intent's data unchanged.
        NativeHelper.openUrl("https://example.com/news?id=3");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news?id=3", started.getDataString());
    }

    @Test
    public void vibratePlaysThePatternOrOnePulse() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The default vibrator of the VibratorManager is read so that its shadow shows what
        // vibrate played.
        Vibrator vibrator = ((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        ShadowVibrator shadow = shadowOf(vibrator);

        NativeHelper.vibrate("[0,50,100,50]");
        // A JSON array of durations is played as a pattern, and a repeat of -1 means it plays once
        // without repeating.
        assertArrayEquals(new long[]{0, 50, 100, 50}, shadow.getPattern());
        assertEquals(-1, shadow.getRepeat());

        // Both an empty array and text that is not JSON fall back to a single 30 ms pulse. reset
        // clears the recorded state between the two cases, and each input serves as its
        // assertion's message.
        for (String bad : new String[]{"[]", "not json"}) {
            ShadowVibrator.reset();
            NativeHelper.vibrate(bad);
            assertEquals(bad, 30, shadow.getMilliseconds());
        }
    }

    @Test
    public void setScreenOnSetsAndClearsTheFlag() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // "1" sets FLAG_KEEP_SCREEN_ON and "0" clears it, so each check masks that one bit out of
        // the window flags.
        NativeHelper.setScreenOn("1");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        NativeHelper.setScreenOn("0");
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
