// Stand-in for the Cocos Creator engine's activity (a host that can't be had here): a FragmentActivity,
// as the engine's is, that GlobalObject.getActivity() returns while it lives. It renders no game.
package com.cocos.lib;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class CocosActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.activity = this;
    }

    @Override
    protected void onDestroy() {
        // Unlike the engine's, this onCreate starts no engine or renderer.
        super.onDestroy();
        if (GlobalObject.activity == this) GlobalObject.activity = null;
    }
}
