/*
 * Turns the callback-based OAID lookup into a blocking call with a timeout. fetchSync gets an
 * implementation from OAIDFactory and returns an empty result if it is null or unsupported.
 * Otherwise it calls doGet with a listener that records the first answer and releases a latch,
 * then waits on that latch up to timeoutMs. A shared AtomicBoolean lets only one of completion,
 * error or timeout win, and a timeout cancels pending work through OAIDService.cancelAll. The raw
 * value is cleaned by normalize and returned with a short source label taken from the
 * implementation's class name.
 */
package com.quanenix.oaid;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.quanenix.oaid.impl.OAIDFactory;
import com.quanenix.oaid.impl.OAIDService;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Synchronous OAID fetcher.
 *
 * <p>
 * Waits for the asynchronous OAID implementation with a timeout. Callers should
 * distinguish success (non-empty oaid) from failure (empty oaid + source).
 *
 * <p>
 * Empty result only means OAID unavailable.
 */
public final class OaidFetcher {

    private static final String TAG = "OaidFetcher";

    /**
     * Fields are never null because null inputs become empty strings, so callers can simply test
     * oaid.isEmpty().
     */
    public static final class Result {
        public final String oaid;
        public final String source;

        Result(String oaid, String source) {
            this.oaid = oaid == null ? "" : oaid;
            this.source = source == null ? "" : source;
        }
    }

    private OaidFetcher() {
    }

    /**
     * Blocking fetch. Must NOT be called on the main thread.
     *
     * @param context   context used to create the implementation
     * @param timeoutMs maximum wait time
     * @return oaid result; oaid may be empty if unsupported / failed / timed out
     */
    public static Result fetchSync(Context context, long timeoutMs) {
        if (context == null) {
            return new Result("", "none");
        }
        // Waiting on the latch here would block the main thread, so the call refuses instead of
        // waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "fetchSync must not run on main thread");
            return new Result("", "none");
        }

        IOAID impl;
        String source;
        try {
            impl = OAIDFactory.create(context);
            source = sourceName(impl);
            if (impl == null || !impl.supported()) {
                return new Result("", "none");
            }
        } catch (Throwable t) {
            Log.w(TAG, "create impl failed: " + t);
            return new Result("", "none");
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean done = new AtomicBoolean(false);
        // A single-element array lets the anonymous listener write a value that this method reads;
        // the countDown-before-await ordering makes the write visible.
        final String[] out = new String[] { "" };
        try {
            impl.doGet(new IGetter() {
                @Override
                public void onOAIDGetComplete(String oaid) {
                    // Only the first callback counts, so a late or duplicate call after an error
                    // or timeout is ignored.
                    if (done.compareAndSet(false, true)) {
                        out[0] = oaid;
                        latch.countDown();
                    }
                }

                @Override
                public void onOAIDGetError(Exception error) {
                    if (done.compareAndSet(false, true)) {
                        Log.i(TAG, "oaid unavailable via " + source + ": " + error);
                        latch.countDown();
                    }
                }
            });

            boolean completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            // The compareAndSet settles a race with a callback that lands just after the wait
            // ends; if the callback won, its value in out[0] is kept.
            if (!completed && done.compareAndSet(false, true)) {
                Log.w(TAG, "oaid timeout via " + source);
                OAIDService.cancelAll();
            }
        } catch (Throwable t) {
            Log.w(TAG, "doGet failed via " + source + ": " + t);
            done.set(true);
            // Restores the interrupt flag that await cleared, so callers further up still see it.
            if (t instanceof InterruptedException) Thread.currentThread().interrupt();
        }

        String normalized = normalize(out[0]);
        // Logs only lengths, never the OAID value itself.
        Log.i(TAG, "oaid via " + source + ": " + (normalized.isEmpty() ? "empty(raw len=" + (out[0] == null ? 0 : out[0].length()) + ")" : "ok len=" + normalized.length()));
        return new Result(normalized, source);
    }

    /**
     * Normalize raw OAID output.
     * - Trims whitespace
     * - Rejects empty values, values longer than 64 chars and placeholders
     *   made only of '0', '-' and ' '
     */
    static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        // Example: " 0-0 " trims to "0-0", which holds only placeholder characters and returns
        // empty; "ab-1" is returned as is; over 64 characters is always rejected.
        if (trimmed.length() <= 64) {
            boolean allZeroOrDash = true;
            for (int i = 0; i < trimmed.length(); i++) {
                char c = trimmed.charAt(i);
                if (c != '0' && c != '-' && c != ' ') {
                    allZeroOrDash = false;
                    break;
                }
            }
            if (allZeroOrDash) {
                return "";
            }
            return trimmed;
        }
        return "";
    }

    private static String sourceName(IOAID impl) {
        if (impl == null) {
            return "none";
        }
        String className = impl.getClass().getSimpleName();
        // Example: DefaultImpl becomes "Default", then "default", which maps to "none"; Locale.US
        // keeps the lowercasing the same whatever the device locale.
        if (className.endsWith("Impl")) {
            className = className.substring(0, className.length() - 4);
        }
        className = className.toLowerCase(Locale.US);
        return TextUtils.isEmpty(className) || "default".equals(className) ? "none" : className;
    }
}
