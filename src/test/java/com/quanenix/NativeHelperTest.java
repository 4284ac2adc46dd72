package com.quanenix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {

    @Test
    public void filesGiveTheAppFoldersFlagsAndDigests() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), NativeHelper.getAppExtCachePath());
        assertEquals(activity.getFilesDir().getAbsolutePath(), NativeHelper.getAbsolutePath());

        String dir = NativeHelper.getAbsolutePath() + "/levels/1";
        assertEquals(1, NativeHelper.createDirectoryAtPath(dir));
        assertEquals(0, NativeHelper.createDirectoryAtPath(dir));

        File file = new File(dir, "a.txt");
        assertEquals(0, NativeHelper.isFileExist(file.getPath()));
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, NativeHelper.isFileExist(file.getPath()));
        assertEquals("5d41402abc4b2a76b9719d911017c592", NativeHelper.getFileMD5(file.getPath()));
        assertEquals("", NativeHelper.getFileMD5(dir + "/missing.txt"));
    }

    @Test
    public void appInfoComesFromTheManifest() {
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("com.quanenix", NativeHelper.getBundleID());
        assertEquals("1.0.0", NativeHelper.getAppVersion());
    }

    @Test
    public void preferencesKeepStringsAndGiveEmptyForUnknownKeys() {
        Robolectric.buildActivity(AppActivity.class).setup();
        NativeHelper.saveSharedPreferences("lang", "zh");
        assertEquals("zh", NativeHelper.readSharedPreferences("lang"));
        assertEquals("", NativeHelper.readSharedPreferences("never-saved"));
    }
}
