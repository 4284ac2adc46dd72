/*
 * Tests ImagePicker against a real AppActivity. pick() starts the picker on the game thread and
 * checks that it asked for any image, and each test then hands the activity a result. A picked PNG
 * must come back as a square JPEG path in the temp folder of the external files directory, and a
 * cancelled pick must send an empty path.
 */
package com.quanenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.quanenix.ImagePicker.ImagePicker;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Js.clear();
    }

    private Intent pick() throws Exception {
        // pickPicture runs on the game thread, as the engine runs bridge methods, and onGameThread
        // also runs the main looper so that the picker activity has started before its intent is
        // read.
        Js.onGameThread(() -> {
            ImagePicker.pickPicture();
            return null;
        });
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        return picker;
    }

    @Test
    public void pickedImageIsCroppedSquareWithinTheLargestSize() throws Exception {
        File photo = new File(activity.getCacheDir(), "photo.png");
        // At 1500×1200 the photo is not square and is larger than 1024 on both sides, so the
        // result must be both square and capped, here at exactly 1024×1024.
        Bitmap bitmap = Bitmap.createBitmap(1500, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick result carries the photo's file Uri as its data, as the picker would hand back
        // a chosen item.
        shadowOf(activity).receiveResult(pick(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        String path = Js.text("pickPicture");
        assertTrue(path, path.startsWith(new File(activity.getExternalFilesDir(""), "temp").getAbsolutePath() + "/"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, which gives the mime type and size without
        // decoding any pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(1024, bounds.outWidth);
        assertEquals(1024, bounds.outHeight);
    }

    @Test
    public void backingOutGivesAnEmptyPath() throws Exception {
        shadowOf(activity).receiveResult(pick(), Activity.RESULT_CANCELED, null);
        assertEquals("", Js.text("pickPicture"));
    }
}
