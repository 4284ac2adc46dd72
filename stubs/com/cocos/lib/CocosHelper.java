// Stand-in for the Cocos Creator engine's CocosHelper: runs each task, in order, on one game thread
// of its own, as the engine runs them on its GL thread.
package com.cocos.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CocosHelper {

    private static final ExecutorService GAME_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GameThread");
        t.setDaemon(true);
        return t;
    });

    public static void runOnGameThread(Runnable runnable) {
        GAME_THREAD.execute(runnable);
    }
}
