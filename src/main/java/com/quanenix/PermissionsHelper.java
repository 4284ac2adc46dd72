/*
 * Takes a JSON array of Android permission strings from JS, maps the recognised ones through
 * toPermission, requests them on the UI thread through I.g, and reports back by evaluating
 * window.__onPermissionResult__ on the game thread. init is optional: when mMainActivity is null,
 * GlobalObject.getActivity is used instead. The reply holds a granted flag and, only when some
 * permissions were refused, a denied array of the names that p.i() returns.
 */
package com.quanenix;

import R.b_2;

import android.app.Activity;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GlobalObject;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 权限系统
 */
public class PermissionsHelper {

    private static final String TAG = "PermissionsHelper";
    private static Activity mMainActivity;

    /**
     * init
     * @param mainActivity
     */
    public static void init(Activity mainActivity) {
        mMainActivity = mainActivity;
    }

    /**
     * 权限请求。
     * @param permissionsJSONStr 权限集合（json 数组字符串）
     */
    public static void requestPermission(String permissionsJSONStr) {
        Log.d(TAG, "requestPermission:" + permissionsJSONStr);
        Activity activity = mMainActivity != null ? mMainActivity : GlobalObject.getActivity();
        if (activity == null) {
            callbackToJS(false, null);
            return;
        }

        // Gson expects a JSON array of strings here, such as ["android.permission.CAMERA"].
        String[] permissions = new Gson().fromJson(permissionsJSONStr, String[].class);

        // Map Android permission strings to permission objects
        List<S.e_2> permissionList = new ArrayList<>();
        for (String perm : permissions) {
            S.e_2 p = toPermission(perm);
            if (p != null) permissionList.add(p);
        }

        // Example: ["android.permission.INTERNET"] maps to nothing, so JS receives
        // {"granted":true} without any prompt.
        if (permissionList.isEmpty()) {
            callbackToJS(true, null);
            return;
        }

        activity.runOnUiThread(() -> {
            I.g.o(activity)
                .k(permissionList)
                .l((grantedPermissions, deniedPermissions) -> {
                    // granted depends only on whether the denied list is empty; when it is not,
                    // I.g.m is called with the activity and denied set whenever I.g.h returns true
                    // for them, before the reply is sent.
                    boolean allGranted = deniedPermissions.isEmpty();
                    List<String> deniedNames = null;
                    if (!allGranted) {
                        deniedNames = new ArrayList<>();
                        for (S.e_2 p : deniedPermissions) {
                            deniedNames.add(p.i());
                        }
                        if (I.g.h(activity, deniedPermissions)) {
                            I.g.m(activity, deniedPermissions);
                        }
                    }
                    callbackToJS(allGranted, deniedNames);
                });
        });
    }

    /**
     * 将 Android 权限字符串转换为权限对象
     */
    private static S.e_2 toPermission(String perm) {
        // Eight exact strings are recognised, each mapped to its own b_2 call; any other string,
        // even one differing only in case, is logged and returns null, so the caller drops it.
        switch (perm) {
            case "android.permission.ACCESS_FINE_LOCATION":
                return b_2.b();
            case "android.permission.ACCESS_COARSE_LOCATION":
                return b_2.a();
            case "android.permission.CAMERA":
                return b_2.d();
            case "android.permission.RECORD_AUDIO":
                return b_2.j();
            case "android.permission.READ_EXTERNAL_STORAGE":
                return b_2.e();
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                return b_2.l();
            case "android.permission.READ_MEDIA_IMAGES":
                return b_2.g();
            case "android.permission.REQUEST_INSTALL_PACKAGES":
                return b_2.k();
            default:
                Log.w(TAG, "Unknown permission: " + perm);
                return null;
        }
    }

    /**
     * 回调结果给 JS。
     * @param granted 是否全部授予
     * @param deniedList 被拒绝的权限列表
     */
    private static void callbackToJS(boolean granted, List<String> deniedList) {
        // JSON errors are only logged, so JS then gets no reply; the script does nothing when the
        // JS handler is not defined.
        try {
            JSONObject result = new JSONObject();
            result.put("granted", granted);
            if (deniedList != null) {
                result.put("denied", new JSONArray(deniedList));
            }
            // jsonString 经 NativeHelper.jsLiteral 转成 JS 字面量
            final String js = "if(window.__onPermissionResult__) window.__onPermissionResult__("
                + NativeHelper.jsLiteral(result.toString()) + ")";
            CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(js));
        } catch (Exception e) {
            Log.e(TAG, "callbackToJS error", e);
        }
    }
}
