/*
 * Hosts the game on the Cocos engine activity and connects the native bridge helpers to it.
 * onCreate calls the engine's setup first and then initializes NativeHelper, ImagePicker,
 * PermissionsHelper and DeviceIdentity with this activity. Activity results, pause, back presses
 * and destruction are then forwarded to NativeHelper.
 */
package com.quanenix;

import android.content.Intent;
import android.os.Bundle;

import com.cocos.lib.CocosActivity;
import com.quanenix.ImagePicker.ImagePicker;

/**
 * The game's activity: starts the bridge helpers and hands them the activity's events.
 */
public class AppActivity extends CocosActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeHelper.init(this);
        ImagePicker.init(this);
        PermissionsHelper.init(this);
        DeviceIdentity.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NativeHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NativeHelper.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        // The default back handling, which finishes the activity, runs only when NativeHelper
        // reports that it closed no mini-game web view.
        if (!NativeHelper.closeMinigameWebViewFromBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is torn down before super.onDestroy, while the activity it belongs to still
        // exists.
        NativeHelper.destroyMinigameWebView();
        super.onDestroy();
    }
}
