package com.quanenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.function.BooleanSupplier;

/** What the game's JS received: waits for a script, running the main looper meanwhile. */
final class Js {

    static void clear() {
        CocosJavascriptJavaBridge.SCRIPTS.clear();
    }

    /** The first script that contains text, waiting up to ten seconds for it. */
    static String await(String text) {
        String[] found = new String[1];
        until(() -> {
            for (String s : CocosJavascriptJavaBridge.SCRIPTS) {
                if (s.contains(text)) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; JS got " + CocosJavascriptJavaBridge.SCRIPTS);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
