/*
 * Decides whether an image load for a context may go ahead, refusing only activities that are
 * finishing or already destroyed.
 */
package com.quanenix.ImagePicker;

import android.app.Activity;
import android.content.Context;

/**
 * Checks made before an image is loaded into a view.
 */
public class ImageLoaderUtils {

    /** False for an activity that is finishing or destroyed, else true. */
    public static boolean assertValidRequest(Context context) {
        // A context that is not an activity, such as the application, always passes.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
