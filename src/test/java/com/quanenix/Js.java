/*
 * Lets tests inspect the scripts the Cocos bridge recorded in CocosJavascriptJavaBridge.SCRIPTS.
 * Every lookup polls through until(), which runs the main looper between checks and fails after
 * ten seconds, so work posted to the main thread or the game thread gets time to finish. result,
 * text and arg cut a call's argument out of the matching script, and text and arg also parse it as
 * a JSON literal.
 */
package com.quanenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONTokener;

/** What the game's JS received: waits for a script, running the main looper meanwhile. */
final class Js {

    static void clear() {
        CocosJavascriptJavaBridge.SCRIPTS.clear();
    }

    /** How many scripts JS got, once the game thread has run what was queued. */
    static int count() throws InterruptedException {
        // The main looper runs first so that its work reaches the game thread. Waiting on a
        // countdown posted to the game thread then means that thread has reached that point.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch drained = new CountDownLatch(1);
        CocosHelper.runOnGameThread(drained::countDown);
        drained.await();
        return CocosJavascriptJavaBridge.SCRIPTS.size();
    }

    /**
     * Runs call on the game thread, as the engine runs each bridge method, and returns its value once it
     * has ended and the main looper has run what it posted; what it threw is thrown here.
     */
    static <T> T onGameThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        CocosHelper.runOnGameThread(task);
        // until() is used instead of blocking on the task, so the main looper keeps running while
        // the game thread works.
        until(task::isDone);
        shadowOf(Looper.getMainLooper()).idle();
        return task.get();
    }

    /** The first script that contains text, waiting up to ten seconds for it. */
    static String await(String text) {
        // A one-element array lets the lambda hand the matching script back out.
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

    /** The raw JS value that __onNativeResult__ got for the event. */
    static String result(String event) {
        String script = await("__onNativeResult__(\"" + event + "\", ");
        // For a script like __onNativeResult__("pickPicture", "/a.jpg"), the value starts three
        // characters after the first `", ` and stops before the final `)`, which leaves "/a.jpg"
        // with its quotes.
        return script.substring(script.indexOf("\", ") + 3, script.length() - 1);
    }

    /** The string that __onNativeResult__ got for the event. */
    static String text(String event) {
        try {
            // The value is a JSON literal, so JSONTokener unquotes and unescapes it, and a value
            // that is not a string fails the cast.
            return (String) new JSONTokener(result(event)).nextValue();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The string argument of the last call to window.fn that JS got. */
    static String arg(String fn) {
        String script = await("window." + fn + "(");
        // fn.length() + 8 skips "window." (7 characters), then fn, then "(" (1 character).
        // Searching with lastIndexOf makes the latest call in the script win.
        String literal = script.substring(script.lastIndexOf("window." + fn + "(") + fn.length() + 8, script.length() - 1);
        try {
            return (String) new JSONTokener(literal).nextValue();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static void until(BooleanSupplier condition) {
        // The time limit is ten seconds, and the failure message lists every script JS received so
        // it shows what arrived instead.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; JS got " + CocosJavascriptJavaBridge.SCRIPTS);
            // Each round runs the main looper and then sleeps 10 ms so that other threads can make
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
