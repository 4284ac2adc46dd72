package com.quanenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {

    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Js.clear();
    }

    private static JSONObject result() throws Exception {
        return new JSONObject(Js.arg("__onPermissionResult__"));
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PermissionsHelper.requestPermission("[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"]");
        JSONObject result = result();
        assertEquals(true, result.getBoolean("granted"));
        assertFalse(result.has("denied"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedCameraIsListedAndOpensItsSettings() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionsHelper.requestPermission("[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"]");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestedPermissions.length);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject result = result();
        assertEquals(false, result.getBoolean("granted"));
        assertEquals("[\"android.permission.CAMERA\"]", result.getJSONArray("denied").toString());
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownNamesOnlyAreGrantedWithNoRequest() throws Exception {
        PermissionsHelper.requestPermission("[\"android.permission.BLUETOOTH_SCAN\"]");
        assertEquals("{\"granted\":true}", result().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
