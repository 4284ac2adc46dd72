// Stand-in for the Cocos Creator engine's JS bridge: there is no JS engine here, so each script is
// logged and kept, in order, in SCRIPTS, where the host example and the tests read what JS received.
package com.cocos.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CocosJavascriptJavaBridge {

    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    public static void evalString(String script) {
        Log.i("CocosJavascriptJavaBridge", script);
        SCRIPTS.add(script);
    }
}
