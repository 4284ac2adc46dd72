/*
 * Answers one JS location request by evaluating window.__onLocationResult__ with a JSON object
 * holding error, latitude, longitude and, on success, isMock. getLocation hops to the UI thread,
 * where requestLocation checks the location service, permissions and usable providers, then
 * answers from a recent last-known fix or registers one listener on every usable provider. That
 * listener and a main-looper timeout share a one-element responded flag, so whichever fires first
 * answers and later events are ignored. Each successful answer also stores its mock verdict in
 * DeviceSignals.lastMockLocation.
 */
package com.quanenix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GlobalObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Native location helper; the result is delivered to JS through
 * window.__onLocationResult__.
 *
 * A cached location younger than 10 minutes is returned immediately;
 * otherwise updates are requested and the request times out after 15 seconds.
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";
    private static final long   TIMEOUT_MS     = 15_000L;
    /**
     * 10 * 60 * 1000 = 600,000 ms; the check uses strict less-than, so a fix exactly 600,000 ms
     * old counts as stale.
     */
    private static final long   MAX_AGE_MS     = 10 * 60 * 1000L;
    /**
     * Added to the provider list only on API S and above.
     */
    private static final String FUSED_PROVIDER = LocationManager.FUSED_PROVIDER;

    /** Keep whichever fix is newer. */
    private static Location betterLocation(Location a, Location b) {
        if (a == null) return b;
        if (b == null) return a;
        // On equal timestamps b wins; either argument may be null, and two nulls give null.
        return (a.getTime() > b.getTime()) ? a : b;
    }

    /**
     * A non-null errorCode sends zero coordinates and no isMock field; otherwise location must be
     * non-null, and error is serialised as JSON null.
     */
    private static void callbackToJS(Location location, String errorCode) {
        try {
            JSONObject result = new JSONObject();
            if (errorCode != null) {
                result.put("error", errorCode);
                result.put("latitude", 0);
                result.put("longitude", 0);
            } else {
                result.put("error", JSONObject.NULL);
                result.put("latitude", location.getLatitude());
                result.put("longitude", location.getLongitude());
                boolean isMock = isMockLocation(location);
                DeviceSignals.lastMockLocation = isMock ? 1 : 0;
                result.put("isMock", isMock);
            }
            final String script = "if(window.__onLocationResult__) window.__onLocationResult__("
                + NativeHelper.jsLiteral(result.toString()) + ")";
            // The string is built on the calling thread but evaluated on the game thread; if JSON
            // building throws, the error is only logged and JS gets no reply.
            CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(script));
        } catch (Exception e) {
            Log.e(TAG, "callbackToJS error", e);
        }
    }

    /** Newest non-null fix across the active providers. */
    private static Location freshestLastKnown(LocationManager lm, List<String> providers) {
        // A provider that throws is logged and skipped, so the result is null only when no
        // provider yields a fix.
        Location best = null;
        for (String provider : providers) {
            try {
                best = betterLocation(best, lm.getLastKnownLocation(provider));
            } catch (Exception e) {
                Log.w(TAG, "getLastKnownLocation failed for " + provider + ": " + e.getMessage());
            }
        }
        return best;
    }

    /**
     * JS entry point.
     * The request itself runs on the UI thread.
     */
    public static void getLocation() {
        Activity activity = GlobalObject.getActivity();
        if (activity == null) {
            // This error is sent from the caller's thread, before any UI-thread hop.
            callbackToJS(null, "activity_null");
            return;
        }
        // All later work stays on the main thread, matching the main looper used by the listener
        // and the timeout handler.
        activity.runOnUiThread(() -> requestLocation(activity));
    }

    private static boolean isMockLocation(Location location) {
        try {
            // isMock is used on API S and above and isFromMockProvider below it; any Throwable
            // reports the fix as not mocked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return location.isMock();
            }
            return location.isFromMockProvider();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isProviderUsable(LocationManager lm, String provider) {
        try {
            // A provider counts only if it exists and is enabled; any exception makes it unusable.
            return lm.getAllProviders().contains(provider) && lm.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    /** Main-thread location request. */
    private static void requestLocation(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            callbackToJS(null, "location_service_unavailable");
            return;
        }

        boolean fine = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Either permission alone is enough to continue; GPS is additionally gated on fine
        // permission below.
        if (!fine && !coarse) {
            callbackToJS(null, "permissions_denied");
            return;
        }

        // Every usable provider is selected and registered independently.
        List<String> providers = new ArrayList<>();
        if (fine && isProviderUsable(lm, LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (isProviderUsable(lm, LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isProviderUsable(lm, FUSED_PROVIDER)) {
            providers.add(FUSED_PROVIDER);
        }
        if (providers.isEmpty()) {
            callbackToJS(null, "location_disabled");
            return;
        }

        // Example: a fix 300,000 ms old is under 600,000, so it is returned at once and no updates
        // are requested.
        Location lastKnown = freshestLastKnown(lm, providers);
        if (lastKnown != null) {
            long ageMs = System.currentTimeMillis() - lastKnown.getTime();
            if (ageMs < MAX_AGE_MS) {
                callbackToJS(lastKnown, null);
                return;
            }
        }

        // A one-element array lets both callbacks change the flag; both run on the main looper, so
        // it is read and written on one thread.
        final boolean[] responded = {false};
        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!responded[0] && location != null) {
                    responded[0] = true;
                    // Cancels the pending timeout, and because one listener serves every provider,
                    // removeUpdates stops all of them at once.
                    handler.removeCallbacksAndMessages(null);
                    lm.removeUpdates(this);
                    callbackToJS(location, null);
                }
            }
            @Override public void onProviderEnabled(String p)  {}
            @Override public void onProviderDisabled(String p) {}
            @Override public void onStatusChanged(String p, int s, Bundle b) {}
        };

        // Only report permission denial after every registration failed.
        int registered = 0;
        for (String provider : providers) {
            try {
                // Zero minimum time and distance make any provider's first fix end the request.
                lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                registered++;
            } catch (SecurityException e) {
                Log.w(TAG, "requestLocationUpdates denied for " + provider + ": " + e.getMessage());
            } catch (Exception e) {
                Log.w(TAG, "requestLocationUpdates failed for " + provider + ": " + e.getMessage());
            }
        }
        // Counts every failure kind, so providers that fail with non-security exceptions also lead
        // to permissions_denied.
        if (registered == 0) {
            callbackToJS(null, "permissions_denied");
            return;
        }

        // Timeout fallback: use the freshest cached location if there is one.
        handler.postDelayed(() -> {
            if (!responded[0]) {
                responded[0] = true;
                lm.removeUpdates(listener);
                Location fallback = freshestLastKnown(lm, providers);
                if (fallback != null) {
                    callbackToJS(fallback, null);
                } else {
                    callbackToJS(null, "timeout");
                }
            }
        }, TIMEOUT_MS);
    }
}
