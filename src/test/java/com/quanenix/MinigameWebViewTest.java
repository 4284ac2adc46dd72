package com.quanenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The mini-game overlay: opened on the decor view, closed by its Back button, the back key or destroy. */
@RunWith(RobolectricTestRunner.class)
public class MinigameWebViewTest {

    private static final String URL = "https://games.example.com/play/1";

    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Js.clear();
    }

    private FrameLayout overlay() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof FrameLayout && ((FrameLayout) child).getChildAt(0) instanceof WebView) {
                return (FrameLayout) child;
            }
        }
        return null;
    }

    private FrameLayout open() {
        assertTrue(NativeHelper.openMinigameWebView(URL));
        FrameLayout overlay = overlay();
        assertEquals(URL, shadowOf((WebView) overlay.getChildAt(0)).getLastLoadedUrl());
        return overlay;
    }

    @Test
    public void opensOnlyHttpAndClosesWithOneEventPerWay() throws Exception {
        assertFalse(NativeHelper.openMinigameWebView("file:///sdcard/x.html"));
        assertNull(overlay());

        ((Button) open().getChildAt(2)).performClick();
        assertNull(overlay());
        assertEquals("{\"reason\":\"close_button\"}", Js.text("minigameClosed"));

        Js.clear();
        open();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("{\"reason\":\"back\"}", Js.text("minigameClosed"));
        assertNull(overlay());
        assertFalse(activity.isFinishing());

        Js.clear();
        open();
        NativeHelper.destroyMinigameWebView();
        assertNull(overlay());
        assertEquals(0, Js.count());
    }

    @Test
    public void mainFrameErrorShowsItsTextAndMailtoGoesOut() {
        FrameLayout overlay = open();
        WebView webView = (WebView) overlay.getChildAt(0);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(URL); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, error);
        TextView label = (TextView) overlay.getChildAt(1);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertTrue(label.getText().toString().contains("net::ERR_NAME_NOT_RESOLVED"));

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        NativeHelper.destroyMinigameWebView();
    }
}
