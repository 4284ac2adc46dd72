// Stand-in for the Cocos Creator engine's GlobalObject: hands out the engine's running activity.
package com.cocos.lib;

import android.app.Activity;

public class GlobalObject {

    static Activity activity;

    public static Activity getActivity() {
        return activity;
    }
}
