// Stand-in for the image compressor that ImagePicker calls (not served by any registry), kept under
// the obfuscated name the project uses: a small working replacement on Android's own APIs. Each
// source larger than the given size is written as a JPEG into the folder; each is reported.
package p1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class f {

    private static final int QUALITY = 80;

    private final Context context;
    private final List<Uri> sources = new ArrayList<>();
    private int ignoreKb;
    private String folder;
    private i_2 listener;

    private f(Context context) {
        this.context = context.getApplicationContext();
    }

    public static f j(Context context) {
        return new f(context);
    }

    /** The sources. */
    public f q(List<Uri> list) {
        sources.addAll(list);
        return this;
    }

    /** Sources of this many KB or less are left as they are. */
    public f l(int kb) {
        ignoreKb = kb;
        return this;
    }

    /** The folder the compressed files go to. */
    public f s(String path) {
        folder = path;
        return this;
    }

    public f r(i_2 l) {
        listener = l;
        return this;
    }

    /** Starts the run on a worker thread. */
    public void m() {
        new Thread(this::run, "compress").start();
    }

    private void run() {
        if (listener != null) listener.onStart();
        for (Uri uri : sources) {
            String source = uri.toString();
            try {
                File out = compress(uri);
                if (listener != null) listener.onSuccess(source, out);
            } catch (Exception e) {
                if (listener != null) listener.onError(source, e);
            }
        }
    }

    private File compress(Uri uri) throws Exception {
        byte[] data;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalArgumentException("cannot open " + uri);
            data = readAll(in);
        }
        if (data.length <= ignoreKb * 1024L && "file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) throw new IllegalArgumentException("not an image: " + uri);
        File dir = new File(folder != null ? folder : context.getCacheDir().getAbsolutePath());
        dir.mkdirs();
        File out = new File(dir, "CMP_" + System.nanoTime() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
