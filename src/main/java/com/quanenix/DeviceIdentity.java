/*
 * Derives a stable per-device identifier on a background thread and caches it, with its inputs, in
 * private shared preferences. It prefers the normalized Android ID, then an OAID, then a hash of
 * the DRM device-unique id, and falls back to a random per-install id. init must run first: it
 * loads the consent flag and install id, then starts the computation. setConsented stores consent,
 * clears the published ids on revoke, and recomputes on grant when no id is held. The worker
 * writes the volatile statics under the class lock, so each write is checked against consent,
 * while getters read them without locking.
 */
package com.quanenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.MediaDrm;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.quanenix.oaid.OAIDLog;
import com.quanenix.oaid.OaidFetcher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DeviceIdentity
{
    // === 常量 ===
    private static final String TAG = "DeviceIdentity";
    private static final String PREFS = "device_identity";
    /**
     * Prefixed to every hashed input. A stored id is reused while the algorithm version and
     * Android ID are unchanged, so changing this alone does not recompute existing ids.
     */
    private static final String SALT = "DEVICE_ID_SALT_PLACEHOLDER";

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_ID_SOURCE = "id_source";
    private static final String KEY_ANDROID_ID = "android_id";
    private static final String KEY_WIDEVINE_ID = "widevine_id";
    private static final String KEY_OAID = "oaid";
    private static final String KEY_OAID_SOURCE = "oaid_source";
    private static final String KEY_ALGO_VER = "algo_ver";
    private static final String KEY_COMPUTED_AT = "computed_at";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_CONSENTED = "privacy_consented";

    /**
     * Saved with each computed id; a stored value that differs forces a fresh computation.
     */
    private static final int ALGO_VER = 1;
    /**
     * DRM scheme identifier passed to MediaDrm when reading the device-unique id.
     */
    private static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
    private static final long WIDEVINE_TIMEOUT_MS = 1500L;
    /**
     * With two attempts of 1500 ms each, a hung DRM read delays the computation by roughly 3
     * seconds at most.
     */
    private static final int WIDEVINE_ATTEMPTS = 2;
    private static final long OAID_WAIT_MS = 3000L;
    private static final long FIRST_LAUNCH_WAIT_MS = 3000L;

    /**
     * Candidates are trimmed and lower-cased before lookup, so entries here must be lower case.
     */
    private static final Set<String> BAD_ANDROID_IDS = new HashSet<String>
        (
            Arrays.asList("9774d56d682e549c", "0000000000000000", "unknown", "null", "android_id")
        );

    private static volatile Context appContext;
    private static volatile boolean initialized = false;
    private static volatile boolean consented = true;
    /**
     * Starts at zero so waiting before any computation returns at once; startCompute swaps in a
     * one-count latch.
     */
    private static volatile CountDownLatch ready = new CountDownLatch(0);
    /**
     * These start empty and stay empty until compute or the failure fallback sets them, or after a
     * revoke.
     */
    private static volatile String deviceId = "";
    private static volatile String idSource = "";
    private static volatile String androidId = "";
    private static volatile String widevineId = "";
    private static volatile String oaid = "";
    private static volatile String oaidSource = "";
    private static volatile String installId = "";

    private DeviceIdentity()
    {
    }

    /**
     * Runs on the worker thread started by startCompute, and returns early without publishing if
     * consent is revoked meanwhile.
     */
    private static void compute()
    {
        SharedPreferences sp = prefs();
        String currentAndroidId = normalizeAndroidId(readAndroidId());
        String storedAndroidId = sp.getString(KEY_ANDROID_ID, "");
        String prevDeviceId = sp.getString(KEY_DEVICE_ID, "");
        int storedVer = sp.getInt(KEY_ALGO_VER, 0);

        // Reuses the stored id only when the version matches and the stored Android ID equals the
        // current normalized one; an empty stored and empty current Android ID also count as
        // equal.
        if (!TextUtils.isEmpty(prevDeviceId) && storedVer == ALGO_VER && storedAndroidId.equals(currentAndroidId))
        {
            // Ids are published under the lock that setConsented holds, and not after a revoke.
            synchronized (DeviceIdentity.class)
            {
                if (!consented)
                {
                    return;
                }
                androidId = currentAndroidId;
                widevineId = sp.getString(KEY_WIDEVINE_ID, "");
                oaid = sp.getString(KEY_OAID, "");
                oaidSource = sp.getString(KEY_OAID_SOURCE, "");
                idSource = sp.getString(KEY_ID_SOURCE, "");
                deviceId = prevDeviceId;
            }
            return;
        }

        String widevineHash = readWidevineIdHash();
        String fetchOaid = "";
        String fetchOaidSrc = "";
        // An OAID is fetched here only when there is no Android ID, because only then can it feed
        // the id; refreshOaid fetches it afterwards in every case.
        if (TextUtils.isEmpty(currentAndroidId))
        {
            OaidFetcher.Result result = OaidFetcher.fetchSync(appContext, OAID_WAIT_MS);
            fetchOaid = result.oaid;
            fetchOaidSrc = result.source;
        }

        String id;
        String  src;
        // For example, Android ID "abcdef12" with DRM hash H gives hash32(SALT + "|a|abcdef12|" +
        // H) and source "android_id+widevine"; the letters a, o, w keep inputs from different
        // sources distinct.
        if (!TextUtils.isEmpty(currentAndroidId))
        {
            id = hash32(SALT + "|a|" + currentAndroidId + "|" + widevineHash);
            src = TextUtils.isEmpty(widevineHash) ? "android_id" : "android_id+widevine";
        }
        else if (!TextUtils.isEmpty(fetchOaid))
        {
            id = hash32(SALT + "|o|" + fetchOaid + "|" + widevineHash);
            src = TextUtils.isEmpty(widevineHash) ? "oaid" : "oaid+widevine";
        }
        else if (!TextUtils.isEmpty(widevineHash))
        {
            id = hash32(SALT + "|w|" + widevineHash);
            src = "widevine";
        }
        else
        {
            // installId was set by init before this thread started.
            id = installId;
            src = "guid";
        }

        synchronized (DeviceIdentity.class)
        {
            // A revoke during the computation leaves the ids cleared and nothing new stored.
            if (!consented)
            {
                return;
            }
            androidId = currentAndroidId;
            widevineId = widevineHash;
            // An empty fetch keeps whatever OAID was already held.
            if (!TextUtils.isEmpty(fetchOaid))
            {
                oaid = fetchOaid;
                oaidSource = fetchOaidSrc;
            }

            idSource = src;
            deviceId = id;
        }
        // Persists outside the lock; the OAID written is the current static value, which may
        // predate this computation.
        sp.edit()
            .putString(KEY_DEVICE_ID, id).putString(KEY_ID_SOURCE, src)
            .putString(KEY_ANDROID_ID, currentAndroidId)
            .putString(KEY_WIDEVINE_ID, widevineHash)
            .putString(KEY_OAID, oaid)
            .putString(KEY_OAID_SOURCE, oaidSource)
            .putInt(KEY_ALGO_VER, ALGO_VER)
            .putLong(KEY_COMPUTED_AT, System.currentTimeMillis())
            .apply();
        Log.i(TAG, "device id computed, source=" + src + " widevine=" + !TextUtils.isEmpty(widevineHash) + " storedVer=" + storedVer);
    }

    private static String readAndroidId()
    {
        try
        {
            return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Throwable t)
        {
            Log.w(TAG, "read ANDROID_ID failed: " + t);
            return "";
        }
    }

    /**
     * Returns the raw device-unique id, or null on any failure; the MediaDrm instance is released
     * in every case.
     */
    private static byte[] readWidevineBytes()
    {
        MediaDrm drm = null;
        byte[] id;
        try
        {
            drm = new MediaDrm(WIDEVINE_UUID);
            id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
        }
        catch (Throwable t)
        {
            return null;
        }
        finally
        {
            if (drm != null)
            {
                try
                {
                    drm.release();
                }
                catch (Throwable t)
                {
                }
            }
        }
        return id;
    }

    /**
     * Each attempt reads on its own daemon thread and waits up to WIDEVINE_TIMEOUT_MS. Only a
     * timeout leads to a retry; any other failure, or a null or empty result, yields "" at once.
     * Only a hash of the bytes is returned.
     */
    private static String readWidevineIdHash()
    {
        for (int attempt = 0; attempt < WIDEVINE_ATTEMPTS; attempt++)
        {
            FutureTask<byte[]> task = new FutureTask<byte[]>(() -> readWidevineBytes());
            Thread t = new Thread(task, "widevine-id");
            t.setDaemon(true);
            t.start();
            try
            {
                byte[] raw = task.get(WIDEVINE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                return (raw == null || raw.length == 0) ? "" : DeviceUtils.sha256Hex(raw);
            }
            catch (TimeoutException te)
            {
                // Interrupts the stuck reader; being a daemon, it cannot keep the process alive.
                task.cancel(true);
                Log.w(TAG, "widevine read timeout, attempt " + (attempt + 1));
            }
            catch (Throwable t1)
            {
                Log.w(TAG, "widevine read failed: " + t1);
                return "";
            }
        }
        return "";
    }

    /**
     * Runs after compute has released waiters. It updates the OAID only when the fetch returns a
     * non-empty value that differs from the cached one.
     */
    private static void refreshOaid()
    {
        if (!consented || appContext == null)
        {
            return;
        }
        OaidFetcher.Result result = OaidFetcher.fetchSync(appContext, OAID_WAIT_MS);
        Log.i(TAG, "refresh oaid: source=" + result.source + " got=" + !TextUtils.isEmpty(result.oaid) + " cached=" + !TextUtils.isEmpty(oaid));
        synchronized (DeviceIdentity.class)
        {
            // Consent may have been revoked during the fetch.
            if (!consented)
            {
                return;
            }
            // Nothing fetched and nothing cached: only the source is recorded, so the reason stays
            // visible.
            if (TextUtils.isEmpty(result.oaid) && TextUtils.isEmpty(oaid))
            {
                oaidSource = result.source;
                return;
            }
            if (!TextUtils.isEmpty(result.oaid) && !result.oaid.equals(oaid))
            {
                oaid = result.oaid;
                oaidSource = result.source;
                prefs().edit().putString(KEY_OAID, oaid).putString(KEY_OAID_SOURCE, oaidSource).apply();
            }
        }
    }

    /**
     * Truncates the hex digest to its first 32 characters; shorter output is returned unchanged.
     */
    private static String hash32(String value)
    {
        String h = DeviceUtils.sha256Hex(value);
        return h.length() >= 32 ? h.substring(0, 32) : h;
    }

    private static String ensureInstallId(SharedPreferences sp)
    {
        String id = sp.getString(KEY_INSTALL_ID, "");
        // A missing or short value is replaced with a random UUID with dashes removed, which gives
        // 32 lower-case hex characters.
        if (TextUtils.isEmpty(id) || id.length() < 16)
        {
            id = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
            sp.edit().putString(KEY_INSTALL_ID, id).apply();
        }

        return id;
    }

    public static String getAndroidId()
    {
        return androidId;
    }

    public static String getDeviceId()
    {
        return deviceId;
    }

    public static String getIdSource()
    {
        return idSource;
    }

    public static String getInstallId()
    {
        return installId;
    }

    public static String getOaid()
    {
        return oaid;
    }

    public static String getOaidSource()
    {
        return oaidSource;
    }

    /**
     * Returns "" before init or without consent. Otherwise it may block the caller for up to
     * FIRST_LAUNCH_WAIT_MS; after a timeout it returns whatever is published, possibly "".
     */
    public static String getPersistentDeviceID()
    {
        if (!initialized || !consented)
        {
            return "";
        }

        // Waits briefly for the first background computation to finish
        try
        {
            ready.await(FIRST_LAUNCH_WAIT_MS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        return deviceId != null ? deviceId : "";
    }

    public static String getWidevineId()
    {
        return widevineId;
    }

    /**
     * Runs once: initialized is set before any other work, so later calls, including those from
     * setConsented, return immediately.
     */
    public static synchronized void init(Context context)
    {
        if (initialized || context == null)
        {
            return;
        }

        initialized = true;
        appContext = context.getApplicationContext();
        try
        {
            if ((appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            {
                OAIDLog.enable();
            }
        }
        catch (Throwable t)
        {

        }

        SharedPreferences sp = prefs();
        // Consent defaults to true when the flag was never stored.
        consented = sp.getBoolean(KEY_CONSENTED, true);
        // The install id is created even without consent; it is also the last-resort device id.
        installId = ensureInstallId(sp);
        if (!consented)
        {
            Log.i(TAG, "privacy not consented, skip identity");
        }
        else
        {
            startCompute();
        }
    }

    public static boolean isConsented()
    {
        return consented;
    }

    // Rejects short, known-bad and single-repeated-character ids
    static String normalizeAndroidId(String raw)
    {
        if (raw == null)
        {
            return "";
        }

        // For example, " ABCDEF12 " becomes "abcdef12" and is returned, while "aaaaaaaa" fails the
        // repeated-character check and "abc" is too short.
        String v = raw.trim().toLowerCase(Locale.US);
        if (v.length() < 8 || BAD_ANDROID_IDS.contains(v))
        {
            return "";

        }
        char first = v.charAt(0);
        for (int i = 1; i < v.length(); i++)
        {
            if (v.charAt(i) != first)
            {
                return v;
            }
        }
        return "";
    }

    private static SharedPreferences prefs()
    {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class like init and the worker's publishing blocks, so a revoke cannot
     * interleave with publication of ids.
     */
    public static synchronized void setConsented(Context context, boolean yes)
    {
        if (!initialized)
        {
            init(context);
        }
        if (appContext == null)
        {
            return;
        }

        // The flag is stored before fields change, so the next init honours it even if the process
        // ends right after.
        prefs().edit().putBoolean(KEY_CONSENTED, yes).apply();
        consented = yes;
        if (!yes)
        {
            // installId is kept; only device-derived values are cleared.
            deviceId = "";
            idSource = "";
            androidId = "";
            widevineId = "";
            oaid = "";
            oaidSource = "";
            return;
        }
        // A grant while an id is already held does not recompute.
        if (TextUtils.isEmpty(deviceId))
        {
            startCompute();
        }
    }

    /**
     * Replaces ready with a new latch first, so getPersistentDeviceID waits on the computation
     * that is about to start.
     */
    private static synchronized void startCompute()
    {
        final CountDownLatch latch = new CountDownLatch(1);
        ready = latch;
        Thread t = new Thread(() ->
        {
            try
            {
                compute();
            }
            catch (Throwable t1)
            {
                Log.e(TAG, "compute failed", t1);
                // Falls back to installId only when no id was set before the failure, and not
                // after a revoke.
                synchronized (DeviceIdentity.class)
                {
                    // Applies the fallback only while consent holds and no id was published before
                    // the failure.
                    if (consented && TextUtils.isEmpty(deviceId))
                    {
                        deviceId = installId;
                        idSource = "guid";
                    }
                }
            }
            finally
            {
                // Counted down before refreshOaid, so waiters are not held up by the OAID fetch.
                latch.countDown();
            }
            try
            {
                refreshOaid();
            }
            catch (Throwable t1)
            {
                Log.w(TAG, "refresh oaid failed: " + t1);
            }
        }, "device-identity");
        t.setDaemon(true);
        t.start();
    }
}
