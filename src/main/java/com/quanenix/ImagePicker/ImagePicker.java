/*
 * Lets JS pick one picture and receive its path as a string through
 * NativeHelper.callbackToJSString under the key "pickPicture". init must run first, because
 * pickPicture passes the static mMainActivity to g.a and getTempPath reads that activity's
 * external files directory. pickPicture chains a GlideEngine, an ImageFileCropEngine and a result
 * listener; the crop engine starts a uCrop session with fresh options from buildOptions. The crop
 * options and the Luban compressor both take their directory from getTempPath.
 */
package com.quanenix.ImagePicker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.quanenix.NativeHelper;

import d0.g;

import e0.c_2;
import e0.d;

import h0.b_2;

import java.io.File;
import java.util.ArrayList;

import k0.m_2;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

import w0.l_2;

/**
 * 图片选择模块。
 */
public class ImagePicker {

    /**
     * Set only by init; getTempPath dereferences it directly, so it must be assigned before any
     * crop or compression starts.
     */
    public static Activity mMainActivity;
    private static ArrayList<i0.a_2> mData = new ArrayList<>();

    /**
     * init
     */
    public static void init(Activity main) {
        mMainActivity = main;
    }

    /**
     * pick picture
     */
    public static void pickPicture() {
        g.a(mMainActivity)
                .c(d.c())
                .e(GlideEngine.createGlideEngine())
                .h(1)
                .b(true)
                .f(1)
                .c(true)
                .d(new ImageFileCropEngine())
                .a(new m_2() {
                    @Override
                    public void onResult(ArrayList<i0.a_2> result) {
                        // Starting from "" means an empty result or a null p() reaches JS the same
                        // way a cancel does; only the first result is read.
                        String path = "";
                        if (!result.isEmpty()) {
                            String p = result.get(0).p();
                            if (p != null) {
                                path = p;
                            }
                        }
                        NativeHelper.callbackToJSString("pickPicture", path);
                    }

                    @Override
                    public void onCancel() {
                        NativeHelper.callbackToJSString("pickPicture", "");
                    }
                });
    }

    /**
     * A new option object is built for every crop, so each session gets the temp path resolved at
     * that moment.
     */
    private static com.yalantis.ucrop.a_2.a_3 buildOptions() {
        com.yalantis.ucrop.a_2.a_3 options = new com.yalantis.ucrop.a_2.a_3();
        int toolbarColor = c_2.o();
        int statusBarColor = c_2.r();
        options.g(true);
        options.i(true);
        options.k(1f, 1f);
        options.f(getTempPath());
        options.b(false);
        options.j(toolbarColor, statusBarColor);
        options.c(true);
        options.d(true);
        options.h(100f);
        options.l(1024, 1024);
        options.e(90);

        return options;
    }

    private static class ImageFileCropEngine implements b_2 {
        @Override
        public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
            com.yalantis.ucrop.a_2.a_3 options = buildOptions();
            // Options are applied with l before k starts the session; requireActivity throws if
            // the fragment is no longer attached.
            com.yalantis.ucrop.a_2 uCrop = com.yalantis.ucrop.a_2.i(srcUri, destinationUri, dataSource);
            uCrop.l(options);
            uCrop.j(new l_2() {
                @Override
                public void loadImage(Context context, String url, ImageView imageView) {
                    // When assertValidRequest rejects the context the ImageView is left untouched;
                    // otherwise Glide loads the URL resized to 180 by 180 pixels.
                    if (!ImageLoaderUtils.assertValidRequest(context)) {
                        return;
                    }
                    Glide.with(context).load(url).override(180, 180).into(imageView);
                }

                @Override
                public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, l_2.a_2 callback) {

                }
            });
            uCrop.k(fragment.requireActivity(), fragment, requestCode);
        }
    }

    /**
     * Each source reports back through call.a with its source string and either the compressed
     * file's absolute path or null on error; nothing is reported when call is null.
     */
    private static class ImageFileCompressEngine implements h0.a_2 {
        @Override
        public void onStartCompress(Context context, ArrayList<Uri> source, k0.d call) {
            Luban.with(context)
                    .load(source)
                    .ignoreBy(100)
                    .setTargetDir(getTempPath())
                    .setCompressListener(new OnNewCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(String source, File compressFile) {
                            if (call != null) {
                                call.a(source, compressFile.getAbsolutePath());
                            }
                        }

                        @Override
                        public void onError(String source, Throwable e) {
                            if (call != null) {
                                call.a(source, null);
                            }
                        }
                    }).launch();
        }
    }

    /**
     * Returns the directory with a trailing separator, for example <externalFilesDir>/temp/,
     * creating it first when it does not exist.
     */
    private static String getTempPath() {
        String externalFilesDir = mMainActivity.getExternalFilesDir("").getAbsolutePath();
        File tmpDir = new File(externalFilesDir, "temp");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        return tmpDir.getAbsolutePath() + File.separator;
    }
}
