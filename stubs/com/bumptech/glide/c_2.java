// Stand-in for the image loader that ImagePicker calls (not served by any registry), kept under the
// obfuscated name the project uses: decodes a file, scaled down to about the given size, into a view.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public final class c_2 {

    private String path;
    private int width;
    private int height;

    private c_2() {
    }

    public static c_2 t(Context context) {
        return new c_2();
    }

    /** The file to load. */
    public c_2 q(String path) {
        this.path = path;
        return this;
    }

    /** The size to load it at. */
    public c_2 S(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** Loads it into the view. */
    public void s0(ImageView view) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (width > 0 && height > 0 && bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) view.setImageBitmap(bitmap);
    }
}
