package com.quanenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.gson.Gson;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as an example kept out of the default test run: starts AppActivity, calls the
 * static method named by -Dcall with the string arguments of -Dargs (a JSON array) on the game
 * thread, as the game's JS does through jsb.reflection.callStaticMethod, waits -Dwait ms (3000) for callbacks, and prints the
 * return value and each script that JS received.
 * mvn -q test -Dtest=JsHost -Dcall=com.quanenix.NativeHelper.getBundleID -Dargs='[]'
 */
@RunWith(RobolectricTestRunner.class)
public class JsHost {

    @Test
    public void call() throws Exception {
        String call = System.getProperty("call", "com.quanenix.NativeHelper.getAppVersion");
        String[] args = new Gson().fromJson(System.getProperty("args", "[]"), String[].class);
        long wait = Long.parseLong(System.getProperty("wait", "3000"));
        Robolectric.buildActivity(AppActivity.class).setup();

        int dot = call.lastIndexOf('.');
        Method target = null;
        for (Method m : Class.forName(call.substring(0, dot)).getMethods()) {
            if (m.getName().equals(call.substring(dot + 1)) && m.getParameterCount() == args.length) target = m;
        }
        if (target == null) throw new NoSuchMethodException(call + " with " + args.length + " arguments");
        Method method = target;
        Object result = Js.onGameThread(() -> method.invoke(null, (Object[]) args));
        System.out.println("return: " + result);

        long end = System.currentTimeMillis() + wait;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (String script : CocosJavascriptJavaBridge.SCRIPTS) {
            System.out.println("evalString: " + script);
        }
    }
}
