/*
 * Tests DeviceIdentity under Robolectric, mostly through NativeHelper. The cases cover the
 * persistent id with and without privacy consent, the OAID path when ANDROID_ID is rejected, a
 * consent revoke during id computation, the device report's JSON shape, and a vendor service that
 * never answers. setUp resets DeviceIdentity's static flag and the recorded JS scripts so that
 * each test starts clean. huaweiWithOaidService fakes the vendor's package and, when asked, a
 * service that answers.
 */
package com.quanenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.quanenix.oaid.OaidFetcher;
import com.uodis.opendevice.OpenDeviceIdentifierService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

    /**
     * The fixed OAID the fake service returns, so a test can check that it arrives unchanged.
     */
    private static final String OAID = "6f1e2d3c-4b5a-6978-8a9b-0c1d2e3f4a5b";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a single test, so the flag is reset by reflection before each one.
        ReflectionHelpers.setStaticField(DeviceIdentity.class, "initialized", false);
        Js.clear();
    }

    private void huaweiWithOaidService(boolean answers) {
        // This manufacturer makes OAIDFactory choose HuaweiImpl, and installing the package makes
        // its supported() return true.
        ShadowBuild.setManufacturer("HUAWEI");
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        shadowOf(app.getPackageManager()).installPackage(hms);
        if (answers) {
            // Binding the vendor's service now connects to this fake, whose binder answers with
            // OAID.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName("com.huawei.hwid", "OpenIdsService"), new OpenDeviceIdentifierService(OAID));
        }
    }

    private static String deviceReport() {
        // The report comes back as a script for the deviceReport event, and Js.text waits for that
        // script and unquotes its string.
        NativeHelper.requestDeviceReport();
        return Js.text("deviceReport");
    }

    @Test
    public void deviceIdIsStableAcrossConsentAndEmptyWithout() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60");
        Robolectric.buildActivity(AppActivity.class).setup();
        String id = NativeHelper.getPersistentDeviceID();
        // Whatever its source, the id must be exactly 32 lowercase hex digits.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertTrue(DeviceIdentity.getIdSource().startsWith("android_id"));

        // Revoking consent hides both the id and the report. Granting consent again brings back
        // the same id, so a revoke does not regenerate it.
        NativeHelper.setPrivacyConsented("0");
        assertEquals("", NativeHelper.getPersistentDeviceID());
        assertEquals("", deviceReport());

        NativeHelper.setPrivacyConsented("1");
        assertEquals(id, NativeHelper.getPersistentDeviceID());
    }

    @Test
    public void badAndroidIdOnHuaweiTakesTheOaid() {
        // The test treats this ANDROID_ID as unusable, so the id has to come from the OAID
        // instead.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        huaweiWithOaidService(true);
        Robolectric.buildActivity(AppActivity.class).setup();
        // The OAID path completes later, so the test polls while running the main looper until an
        // id appears.
        Js.until(() -> !DeviceIdentity.getDeviceId().isEmpty());
        assertTrue(DeviceIdentity.getIdSource(), DeviceIdentity.getIdSource().startsWith("oaid"));
        assertEquals(OAID, DeviceIdentity.getOaid());
        assertEquals("huawei", DeviceIdentity.getOaidSource());
        assertTrue(NativeHelper.getPersistentDeviceID().matches("[0-9a-f]{32}"));
        // The fetch for the id and the refresh after it each unbind when answered.
        Js.until(() -> shadowOf(app).getUnboundServiceConnections().size() == 2);
    }

    @Test
    public void revokeWhileTheIdIsComputedKeepsTheIdsEmpty() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        huaweiWithOaidService(false);
        // The vendor service can't connect while this thread keeps the main looper, so the
        // computation waits out the OAID fetch and ends after the revoke.
        DeviceIdentity.init(app);
        DeviceIdentity.setConsented(app, false);
        // ready is DeviceIdentity's static latch for the end of the computation. Waiting on it up
        // to ten seconds makes the checks run only after the computation finished, which was after
        // the revoke.
        CountDownLatch computed = ReflectionHelpers.getStaticField(DeviceIdentity.class, "ready");
        assertTrue(computed.await(10, TimeUnit.SECONDS));
        // A computation that ends after a revoke must leave both the id and its source empty.
        assertEquals("", DeviceIdentity.getDeviceId());
        assertEquals("", DeviceIdentity.getIdSource());
    }

    @Test
    public void deviceReportCarriesIdentityDetailAndRiskLabels() throws Exception {
        // The risk detector must flag an emulator from this build fingerprint, and riskReasons
        // must name a build field as the cause.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:15/AP3A/1:userdebug/dev-keys");
        Robolectric.buildActivity(AppActivity.class).setup();
        JSONObject report = new JSONObject(deviceReport());
        assertEquals(DeviceIdentity.getDeviceId(), report.getString("device_id"));
        assertEquals(DeviceIdentity.getInstallId(), report.getString("install_id"));
        JSONObject detail = report.getJSONObject("device_detail");
        // Only the presence of each key is checked here. Of the values, only emulator is checked,
        // below.
        for (String key : new String[]{"androidId", "oaid", "oaidSource", "brand", "model", "appVersion"}) {
            assertTrue(key, detail.has(key));
        }
        JSONObject risk = report.getJSONObject("device_risk_label");
        for (String key : new String[]{"root", "magisk", "xposed", "hook", "emulator", "multiple", "vpn", "debug",
                "device_info_tampered", "app_tampered", "mock_location"}) {
            assertTrue(key, risk.has(key));
        }
        // Risk labels are strings, so the flag is compared with "true" and not with a boolean.
        assertEquals("true", risk.getString("emulator"));
        assertTrue(detail.getString("riskReasons"), detail.getString("riskReasons").contains("emulator=build field"));
    }

    @Test
    public void vendorServiceThatNeverAnswersEndsEmptyAndUnbound() throws Exception {
        huaweiWithOaidService(false);
        // fetchSync blocks while it waits, so it runs on its own executor thread with 300 as its
        // argument instead of on the test thread.
        Future<OaidFetcher.Result> result = Executors.newSingleThreadExecutor()
                .submit(() -> OaidFetcher.fetchSync(app, 300));
        // Once the wait runs out the OAID is empty, the source still names the vendor, and the one
        // connection has been unbound.
        assertEquals("", result.get().oaid);
        assertEquals("huawei", result.get().source);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
