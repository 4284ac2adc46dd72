package com.quanenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.FUSED_PROVIDER}) {
            locations.setProviderEnabled(provider, false);
        }
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(AppActivity.class).setup();
        Js.clear();
    }

    private static Location fix(double lat, double lng, long ageMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    private static JSONObject result() throws Exception {
        return new JSONObject(Js.arg("__onLocationResult__"));
    }

    @Test
    public void recentFixAnswersAtOnceWithItsMockFlag() throws Exception {
        Location last = fix(31.23, 121.47, 60_000);
        last.setMock(true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        LocationHelper.getLocation();
        JSONObject result = result();
        assertTrue(result.isNull("error"));
        assertEquals(31.23, result.getDouble("latitude"), 1e-9);
        assertEquals(121.47, result.getDouble("longitude"), 1e-9);
        assertTrue(result.getBoolean("isMock"));

        Js.clear();
        NativeHelper.requestDeviceReport();
        assertEquals("true", new JSONObject(Js.text("deviceReport")).getJSONObject("device_risk_label").getString("mock_location"));
    }

    @Test
    public void oldFixWaitsForAFreshOne() throws Exception {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1, 2, 11 * 60_000));
        LocationHelper.getLocation();
        assertEquals(0, Js.count());
        locations.simulateLocation(fix(39.9, 116.4, 0));
        assertEquals(39.9, result().getDouble("latitude"), 1e-9);
    }

    @Test
    public void errorsTellWhatIsMissing() throws Exception {
        LocationHelper.getLocation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("timeout", result().getString("error"));

        Js.clear();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationHelper.getLocation();
        assertEquals("location_disabled", result().getString("error"));

        Js.clear();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHelper.getLocation();
        assertEquals("permissions_denied", result().getString("error"));
    }
}
