package com.quanenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** shareContent with the chooser's answers: chosen, closed with no choice, closed and then paused. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private ActivityController<AppActivity> controller;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        shadow = shadowOf(controller.get());
    }

    private Intent share(String payload) {
        Js.clear();
        NativeHelper.shareContent(payload);
        return shadow.getNextStartedActivityForResult().intent;
    }

    @Test
    public void textShareOpensTheChooserAndTheChoiceGivesOk() {
        Intent chooser = share("{\"type\":\"text\",\"text\":\"Join me\",\"url\":\"https://example.com/i/7\"}");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me\nhttps://example.com/i/7", send.getStringExtra(Intent.EXTRA_TEXT));

        controller.get().sendBroadcast(new Intent("com.quanenix.ACTION_SHARE_CHOSEN").setPackage("com.quanenix"));
        assertEquals("{\"ok\":true}", Js.text("shareContent"));
    }

    @Test
    public void closedChooserCancelsUnlessTheActivityPauses() {
        Intent chooser = share("{\"type\":\"text\",\"text\":\"hi\"}");
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("{\"ok\":false,\"code\":\"CANCELLED\"}", Js.text("shareContent"));

        chooser = share("{\"type\":\"text\",\"text\":\"hi\"}");
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        controller.pause();
        assertEquals("{\"ok\":true}", Js.text("shareContent"));
    }

    @Test
    public void imageShareStreamsAFileProviderUriAndBadInputGivesItsCode() throws Exception {
        File image = new File(NativeHelper.getAppExtCachePath() + "/images", "shot.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        Intent chooser = share("{\"type\":\"image\",\"filePaths\":[\"" + image.getPath() + "\"]}");
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.quanenix.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith("/images/shot.jpg"));
        controller.get().sendBroadcast(new Intent("com.quanenix.ACTION_SHARE_CHOSEN").setPackage("com.quanenix"));
        Js.text("shareContent");

        Js.clear();
        NativeHelper.shareContent("{\"type\":\"image\",\"filePaths\":[\"" + image.getParent() + "/gone.jpg\"]}");
        assertEquals("{\"ok\":false,\"code\":\"FILE_NOT_FOUND\"}", Js.text("shareContent"));
        Js.clear();
        NativeHelper.shareContent("{not json");
        assertEquals("{\"ok\":false,\"code\":\"NATIVE_ERROR\"}", Js.text("shareContent"));
    }
}
