// Stand-in for the crop library that ImagePicker calls (not served by any registry), kept under the
// obfuscated names the project uses: a small working replacement on Android's own APIs with no crop
// screen. It cuts the centre of the image to the aspect ratio, scales it within the largest size,
// writes a JPEG of the given quality into the output folder (the destination when no folder is
// given) and answers the fragment as an activity result would, with the file in MediaStore.EXTRA_OUTPUT.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class a_2 {

    private static final String TAG = "UCrop";

    private final Uri source;
    private final Uri destination;
    private a_3 options = new a_3();

    private a_2(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static a_2 i(Uri source, Uri destination, ArrayList<String> dataSource) {
        return new a_2(source, destination);
    }

    public a_2 l(a_3 options) {
        this.options = options;
        return this;
    }

    /** The image engine a crop screen would preview with; this one has no screen. */
    public a_2 j(w0.l_2 engine) {
        return this;
    }

    /** Crops, then answers the fragment's onActivityResult with requestCode. */
    public void k(Context context, Fragment fragment, int requestCode) {
        // Unlike uCrop, which starts its crop activity and answers later, this crops on the
        // calling thread and calls onActivityResult before returning.
        try {
            File out = crop(context);
            // uCrop puts the output URI under its own extra key, which its getOutput reads back;
            // this stub uses MediaStore.EXTRA_OUTPUT.
            fragment.onActivityResult(requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
        } catch (Exception e) {
            Log.w(TAG, "crop failed: " + source, e);
            // uCrop reports a failed crop with its own error result code and an error extra; this
            // stub answers RESULT_CANCELED with no data.
            fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    private File crop(Context context) throws Exception {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IllegalArgumentException("not an image");
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (options.ratioX > 0 && options.ratioY > 0) {
            if (w * options.ratioY > h * options.ratioX) w = Math.round(h * options.ratioX / options.ratioY);
            else h = Math.round(w * options.ratioY / options.ratioX);
        }
        Bitmap cut = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
        float scale = 1f;
        if (options.maxWidth > 0 && options.maxHeight > 0) {
            scale = Math.min(1f, Math.min(options.maxWidth / (float) w, options.maxHeight / (float) h));
        }
        Bitmap result = scale < 1f
                ? Bitmap.createScaledBitmap(cut, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true)
                : cut;
        File out = options.folder != null && !options.folder.isEmpty()
                ? new File(options.folder, "CROP_" + System.currentTimeMillis() + ".jpg")
                : new File(destination.getPath());
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            result.compress(Bitmap.CompressFormat.JPEG, options.quality, os);
        }
        return out;
    }

    /** Crop options. The ones that style a crop screen are taken and have no effect here. */
    public static final class a_3 {

        float ratioX;
        float ratioY;
        String folder;
        int maxWidth;
        int maxHeight;
        int quality = 90;

        public void g(boolean value) {
        }

        public void i(boolean value) {
        }

        /** Aspect ratio. */
        public void k(float x, float y) {
            ratioX = x;
            ratioY = y;
        }

        /** Output folder. */
        public void f(String path) {
            folder = path;
        }

        public void b(boolean value) {
        }

        /** Toolbar and status-bar colours. */
        public void j(int toolbarColor, int statusBarColor) {
        }

        public void c(boolean value) {
        }

        public void d(boolean value) {
        }

        public void h(float value) {
        }

        /** Largest result size. */
        public void l(int width, int height) {
            maxWidth = width;
            maxHeight = height;
        }

        /** JPEG quality. */
        public void e(int value) {
            quality = value;
        }
    }
}
