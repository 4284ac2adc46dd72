/*
 * Loads images for the picker through Glide behind the l_2 engine interface, as one lazily created
 * shared instance. Before a load by URL, the target context is checked so that no load starts for
 * a finishing or destroyed activity.
 */
package com.quanenix.ImagePicker;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import w0.l_2;

/**
 * The picker's image engine: loads pictures into views through Glide. One shared instance.
 */
public class GlideEngine implements l_2 {

    private static GlideEngine instance;

    private GlideEngine() {
    }

    /**
     * The method is synchronized so that callers on two threads still receive the same single
     * instance.
     */
    public static synchronized GlideEngine createGlideEngine() {
        if (instance == null) {
            instance = new GlideEngine();
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // Glide.with refuses a destroyed activity, so the load is dropped as soon as the activity
        // is finishing or destroyed.
        if (!ImageLoaderUtils.assertValidRequest(context)) {
            return;
        }
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, l_2.a_2 callback) {
    }
}
