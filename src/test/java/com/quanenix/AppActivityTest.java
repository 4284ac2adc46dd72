/*
 * Starting AppActivity must make it the engine's global activity and create the images folder
 * under NativeHelper's external cache path. With no mini-game web view open, a full back press
 * must finish the activity, and closeMinigameWebViewFromBack must report false.
 */
package com.quanenix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.cocos.lib.GlobalObject;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startsTheBridgeAndFinishesOnBackWithNoOverlay() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, GlobalObject.getActivity());
        assertTrue(new File(NativeHelper.getAppExtCachePath(), "images").isDirectory());

        // Both the down and the up event are sent, because the activity's default back handling
        // acts on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertFalse(NativeHelper.closeMinigameWebViewFromBack());
    }
}
