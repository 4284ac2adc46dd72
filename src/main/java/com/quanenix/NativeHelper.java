/*
 * Bridges a Cocos JavaScript game and Android through public static methods, and reports results
 * asynchronously by evaluating window.__onNativeResult__(event, value) on the game thread through
 * callbackToJS. init must run first, because it stores the activity and the shared OkHttp client,
 * and many methods read mMainActivity without a null check. A full-screen WebView overlay attached
 * to the decor view serves minigame URLs, and a generation counter lets delayed rebuilds detect
 * that a close or reopen happened in between. File download and upload, the system share sheet and
 * its pending-result state, preferences, vibration and the keep-screen-on flag each report back
 * under their own event name. The hosting activity must forward onActivityResult, onPause and back
 * presses into the matching methods.
 */
package com.quanenix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

public class NativeHelper {

    public static String TAG = "NativeHelper";

    /**
     * Created in init and used by downloadFile; the two upload methods build their own clients
     * instead.
     */
    public static OkHttpClient okHttpClient;

    /**
     * Set by init. dp, getAppExtCachePath, the preference methods and others dereference it
     * directly, so calling them before init throws.
     */
    public static Activity mMainActivity;

    // ===== 小程序 WebView：全屏覆盖层 + 返回按钮 =====
    // 结构：WebView（全屏）+ 错误提示 + 返回按钮，整体加到 DecorView 上。
    private static WebView minigameWebView;
    /**
     * The overlay root, its WebView, the error label and the URL are all set together at the end
     * of buildMinigameOverlay and cleared together in closeMinigameWebViewInternal.
     */
    private static android.widget.FrameLayout minigameOverlay;
    private static android.widget.TextView minigameErrorLabel;
    private static String minigameUrl;
    /**
     * Incremented on every close, including the close at the start of each rebuild, so a delayed
     * task can compare a saved value against it to see whether anything happened in the meantime.
     */
    private static int minigameGeneration;
    /**
     * Schemes the overlay WebView loads itself; shouldOverrideUrlLoading hands any other non-empty
     * scheme to openExternalUri.
     */
    private static final java.util.Set<String> WEB_SCHEMES = new java.util.HashSet<>(java.util.Arrays.asList(
            "http", "https", "about", "blob", "data", "javascript", "file"));

    /**
     * Picks Chinese text for the back button and the error label when the default locale's
     * language code starts with "zh", and English otherwise.
     */
    private static boolean prefersChinese() {
        String lang = Locale.getDefault().getLanguage();
        return lang != null && lang.startsWith("zh");
    }

    // 打开小程序 URL（全屏覆盖 WebView），成功返回 true。
    public static boolean openMinigameWebView(String url) {
        // Accepts only http and https URLs. It returns true once the build is queued on the UI
        // thread, even if that build later fails and reports minigameClosed instead.
        if (mMainActivity == null || !isHttpUrl(url)) return false;
        mMainActivity.runOnUiThread(() -> buildMinigameOverlay(url));
        return true;
    }

    private static void buildMinigameOverlay(String url) {
        // Tears down any existing overlay without notifying JS, so at most one overlay exists and
        // the generation counter moves on, which cancels a pending render-crash rebuild.
        closeMinigameWebViewInternal(false, "replace");
        Activity act = mMainActivity;
        // The activity may have started finishing between the post and this run; no views are
        // built then.
        if (act == null || act.isFinishing()) return;
        boolean zh = prefersChinese();
        final ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();

        android.widget.FrameLayout root = new android.widget.FrameLayout(act);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final WebView webView;
        // Creating a WebView can throw, for example when the device's WebView provider is missing.
        // JS is then told through minigameClosed with reason webview_unavailable, and no overlay
        // state is set.
        try {
            webView = new WebView(act);
        } catch (Exception e) {
            Log.e(TAG, "create minigame webview failed", e);
            // jsLiteral turns the JSON text into a quoted JS string, so JS receives a string
            // rather than an object.
            callbackToJS("minigameClosed", jsLiteral("{\"reason\":\"webview_unavailable\"}"));
            return;
        }
        webView.setBackgroundColor(Color.BLACK);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Multiple-window support and automatic window opening are what route window.open and
        // target=_blank through onCreateWindow below.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, "minigame web console: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            // The transport WebView is never attached to the screen. It only receives the new
            // window's first navigation, which is redirected into the visible WebView or sent to
            // an external app.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // 用一个临时 transport WebView 接住新窗口的首个导航，
                // 再交给 handleMinigameNavigation 在当前 WebView 中处理。
                WebView transport = new WebView(view.getContext());
                transport.setWebViewClient(new WebViewClient() {
                    // Both onPageStarted and shouldOverrideUrlLoading can fire for the same
                    // navigation, and this flag makes only the first one act.
                    private boolean handedOff = false;

                    private void handOff(WebView tv, String url) {
                        if (handedOff) return;
                        handedOff = true;
                        handleMinigameNavigation(view, url);
                        // Destruction is posted rather than run inline, so the transport is not
                        // destroyed while its own client callback is still on the stack.
                        tv.post(() -> destroyDetachedWebView(tv));
                    }

                    @Override
                    public void onPageStarted(WebView tv, String url, Bitmap favicon) {
                        // A new window typically starts on about:blank before its real navigation,
                        // so that page is let through and the next URL is intercepted.
                        if (url == null || "about:blank".equals(url)) return;
                        tv.stopLoading();
                        handOff(tv, url);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView tv, WebResourceRequest request) {
                        // A request without a URL still marks the hand-off as done and disposes of
                        // the transport, while handleMinigameNavigation ignores the null URL.
                        handOff(tv, request != null && request.getUrl() != null ? request.getUrl().toString() : null);
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView tv, String url) {
                        handOff(tv, url);
                        return true;
                    }

                    @Override
                    public boolean onRenderProcessGone(WebView tv, RenderProcessGoneDetail detail) {
                        Log.w(TAG, "minigame popup transport render process gone");
                        destroyDetachedWebView(tv);
                        return true;
                    }
                });
                WebView.WebViewTransport wvt = (WebView.WebViewTransport) resultMsg.obj;
                wvt.setWebView(transport);
                resultMsg.sendToTarget();
                // Returning true after sending resultMsg tells WebView the new-window request was
                // accepted with the transport as its target.
                return true; // 接管新窗口请求，在同一个小程序 WebView 中复用同一导航拦截逻辑。
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String loadedUrl, Bitmap favicon) {
                super.onPageStarted(view, loadedUrl, favicon);
                // Hides a previous error when the current WebView starts any new page, so a
                // successful retry clears the message. Pages started in stale views are ignored.
                if (view == minigameWebView && minigameErrorLabel != null) minigameErrorLabel.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // From API 23 this request-based overload reports the error. Only main-frame
                // failures show the label, so a failed image or script leaves the page visible;
                // the deprecated overload below covers older releases, so an error is never shown
                // twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request != null && request.isForMainFrame() && error != null) {
                    Log.w(TAG, "minigame web load error: " + error.getErrorCode() + " " + error.getDescription() + " " + request.getUrl());
                    showMinigameError(view, String.valueOf(error.getDescription()));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP error statuses for the main frame are only logged; the page the server
                // returned stays visible.
                if (request != null && request.isForMainFrame() && errorResponse != null) {
                    Log.w(TAG, "minigame web http error: " + errorResponse.getStatusCode() + " " + request.getUrl());
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.w(TAG, "minigame web render process gone, didCrash=" + detail.didCrash());
                // The URL is read before the close below clears minigameUrl.
                String reloadUrl = minigameUrl;
                if (view == minigameWebView) {
                    closeMinigameWebViewInternal(false, "render_gone");
                    // The generation is read after the close has bumped it. For example, 4 becomes
                    // 5 and 5 is saved; a reopen within 300ms closes again, making it 6, so the
                    // timer then skips the rebuild.
                    final int reloadGeneration = minigameGeneration;
                    if (reloadUrl != null) {
                        // 300ms 后重建，期间若已被重新打开或关闭则放弃。
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // Both checks are needed: the generation catches any close or reopen
                            // in between, and a null overlay confirms that nothing is currently
                            // shown.
                            if (minigameGeneration == reloadGeneration && minigameOverlay == null) buildMinigameOverlay(reloadUrl);
                        }, 300);
                    }
                } else {
                    // 非当前小程序 WebView：移除并销毁。
                    try {
                        // A crashed renderer in a WebView that is no longer current, such as one
                        // replaced earlier, is only detached and destroyed, with errors ignored.
                        ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
                        if (parent != null) parent.removeView(view);
                        view.destroy();
                    } catch (Exception ignored) { }
                }
                // Returning true reports the crash as handled, so the app process is not killed
                // along with the renderer.
                return true; // handled
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // The scheme is lowercased before matching, so "HTTPS" stays inside. A URL with no
                // scheme, such as a relative one, gives an empty string and keeps loading
                // normally.
                String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
                if (!scheme.isEmpty() && !WEB_SCHEMES.contains(scheme)) {
                    openExternalUri(uri);
                    return true;
                }
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On API 23 and later the request-based overload above handles errors, so this one
                // acts only on older releases.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Log.w(TAG, "minigame web load error: " + errorCode + " " + description + " " + failingUrl);
                    showMinigameError(view, description);
                }
            }
        });
        root.addView(webView, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The label covers the whole overlay above the WebView and stays hidden until
        // showMinigameError fills it in.
        android.widget.TextView errorLabel = new android.widget.TextView(act);
        errorLabel.setTextColor(Color.WHITE);
        errorLabel.setTextSize(15);
        errorLabel.setGravity(Gravity.CENTER);
        errorLabel.setPadding(dp(24), 0, dp(24), 0);
        errorLabel.setVisibility(View.GONE);
        root.addView(errorLabel, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button back = new Button(act);
        back.setText("‹ " + (zh ? "返回" : "Back"));
        back.setTextColor(Color.WHITE);
        back.setTextSize(14);
        back.setAllCaps(false);
        GradientDrawable bg = new GradientDrawable();
        // Alpha 150 out of 255 gives a translucent black pill behind the button text.
        bg.setColor(Color.argb(150, 0, 0, 0));
        bg.setCornerRadius(dp(8));
        back.setBackground(bg);
        back.setPadding(dp(12), 0, dp(12), 0);
        // Tapping Back closes the overlay with notification, so JS receives minigameClosed with
        // reason close_button.
        back.setOnClickListener(v -> closeMinigameWebViewInternal(true, "close_button"));
        android.widget.FrameLayout.LayoutParams lp =
                new android.widget.FrameLayout.LayoutParams(dp(88), dp(40));
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.leftMargin = dp(12);
        lp.topMargin = dp(10);
        root.addView(back, lp);

        // Pads the root by the status bar or cutout height, whichever is larger at the top, so the
        // WebView and button start below it. Ignoring visibility keeps the padding when the status
        // bar is hidden. Padding is only reset when it changes, and the insets are returned for
        // other listeners.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int top = insets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()).top;
            if (v.getPaddingTop() != top) v.setPadding(0, top, 0, 0);
            return insets;
        });
        // Attaching to the decor view places the overlay above all activity content, including the
        // game surface.
        decor.addView(root);
        ViewCompat.requestApplyInsets(root);

        // The static fields are set only after the views are attached, and loadUrl runs last, so
        // the first client callbacks already see this WebView as minigameWebView.
        minigameOverlay = root;
        minigameWebView = webView;
        minigameErrorLabel = errorLabel;
        minigameUrl = url;
        webView.loadUrl(url);
    }

    private static int dp(int dp) {
        // Converts dp to pixels and rounds to the nearest pixel: at density 1.75, 10dp gives 17.5
        // + 0.5 = 18.0, which truncates to 18.
        return (int) (dp * mMainActivity.getResources().getDisplayMetrics().density + 0.5f);
    }

    // 处理弹窗 transport 拦截到的地址：http(s) 在原 WebView 中加载，其它 scheme 交给外部应用。
    private static void handleMinigameNavigation(WebView parentWebView, String rawUrl) {
        // Empty or null URLs are dropped. A URL with a scheme other than http or https goes to an
        // external app, and one without a scheme is ignored.
        if (rawUrl == null || rawUrl.isEmpty()) return;
        Uri uri = Uri.parse(rawUrl);
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (parentWebView != null) parentWebView.loadUrl(rawUrl);
            return;
        }
        if (!scheme.isEmpty()) openExternalUri(uri);
    }

    // 销毁未挂到界面的 transport WebView。
    private static void destroyDetachedWebView(WebView view) {
        // Clears both clients before destroying, so late callbacks cannot reach handOff or the
        // window logic again.
        if (view == null) return;
        try {
            view.stopLoading();
            view.setWebViewClient(new WebViewClient());
            view.setWebChromeClient(null);
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            view.destroy();
        } catch (Exception e) {
            Log.w(TAG, "destroy transport webview failed", e);
        }
    }

    // 关闭小程序 WebView；notify 为 true 且之前已打开时，通过 minigameClosed JS 事件回传 reason。
    private static void closeMinigameWebViewInternal(boolean notify, String reason) {
        // The references are read, then the statics are cleared before teardown. Callbacks fired
        // while the WebView is destroyed therefore fail their view == minigameWebView checks and
        // do nothing.
        final WebView webView = minigameWebView;
        final View overlay = minigameOverlay;
        boolean wasOpen = webView != null || overlay != null;
        minigameWebView = null;
        minigameOverlay = null;
        minigameErrorLabel = null;
        minigameUrl = null;
        // Bumping the generation here cancels any render-crash rebuild that is still waiting on
        // its timer.
        minigameGeneration++;
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
                Log.e(TAG, "destroy minigame webview error", e);
            }
        }
        // The overlay is removed from whatever parent it has, normally the decor view. A view that
        // was never attached is skipped.
        if (overlay != null && overlay.getParent() instanceof ViewGroup)
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        // JS is notified only if something was open and the caller asked for it. The reason is
        // inserted into the JSON unescaped, and callers pass fixed words.
        if (notify && wasOpen) callbackToJS("minigameClosed", jsLiteral("{\"reason\":\"" + reason + "\"}"));
    }

    // 返回键处理：有小程序覆盖层时在 UI 线程关闭并返回 true。
    public static boolean closeMinigameWebViewFromBack() {
        // Returns true as soon as an overlay exists, so the activity can consume the back press.
        // The close itself runs later on the UI thread.
        if (minigameOverlay == null) return false;
        if (mMainActivity != null) mMainActivity.runOnUiThread(() -> closeMinigameWebViewInternal(true, "back"));
        return true;
    }

    // 外部调用销毁，不发 minigameClosed 事件。
    public static void destroyMinigameWebView() {
        // Unlike the back path, this closes on the caller's thread without posting, and WebView
        // calls must happen on the UI thread.
        closeMinigameWebViewInternal(false, "destroy");
    }

    private static void showMinigameError(WebView webView, String description) {
        // Errors from a WebView that has since been replaced, or after close has cleared the
        // label, are ignored.
        if (webView != minigameWebView || minigameErrorLabel == null) return;
        boolean zh = prefersChinese();
        String text = zh ? "页面加载失败，请检查网络后点击左上角返回重试" : "Failed to load the page. Check your network and tap Back to retry.";
        // The WebView's own error description follows the fixed message after a blank line, for
        // example "net::ERR_NAME_NOT_RESOLVED".
        if (description != null && !description.isEmpty()) text += "\n\n" + description;
        minigameErrorLabel.setText(text);
        minigameErrorLabel.setVisibility(View.VISIBLE);
    }

    private static void openExternalUri(Uri originalUri) {
        Activity act = mMainActivity;
        if (act == null || originalUri == null) return;
        Intent target;
        try {
            // intent: URIs are decoded into the full Intent they describe, including extras. Any
            // other scheme becomes a plain ACTION_VIEW on the URI.
            if ("intent".equalsIgnoreCase(originalUri.getScheme())) {
                target = Intent.parseUri(originalUri.toString(), Intent.URI_INTENT_SCHEME);
            } else {
                target = new Intent(Intent.ACTION_VIEW, originalUri);
            }
        } catch (URISyntaxException e) {
            Log.w(TAG, "minigame external uri parse failed: " + originalUri, e);
            return;
        }
        // Clearing the component and selector, and requiring BROWSABLE, lets the system pick only
        // activities that accept browsable links instead of any target named inside the URI.
        target.setComponent(null);
        target.setSelector(null);
        target.addCategory(Intent.CATEGORY_BROWSABLE);
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            act.startActivity(target);
        } catch (ActivityNotFoundException e) {
            // When no app matches, an intent URI's browser_fallback_url extra is loaded in the
            // current overlay, but only if it is http or https and an overlay is still open.
            String fallback = target.getStringExtra("browser_fallback_url");
            if (fallback != null && !fallback.isEmpty() && minigameWebView != null && isHttpUrl(fallback))
                minigameWebView.loadUrl(fallback);
            else Log.w(TAG, "no activity handles minigame uri: " + originalUri);
        } catch (Exception e) {
            Log.w(TAG, "open minigame external uri failed: " + originalUri, e);
        }
    }

    /**
     * Returns true only for http or https, compared case-insensitively. Any parse exception,
     * including one from a null string, yields false.
     */
    private static boolean isHttpUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri != null ? uri.getScheme() : null;
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (Exception e) {
            return false;
        }
    }

    // 生成可直接拼入 JS 源码的字符串字面量（双引号、转义）；null 时返回 "null"。
    // JSONObject.quote 产出的就是合法 JS 字符串字面量。
    public static String jsLiteral(String s) {
        // For example, a"b becomes "a\"b" with surrounding quotes, which is valid both as a JSON
        // string and as a JS string literal.
        return s == null ? "null" : JSONObject.quote(s);
    }

    /**
     * args is inserted into the script as raw text through String.valueOf. Numbers pass as
     * numbers, and text must go through jsLiteral first. callbackToJS("downloadFile", 1) runs
     * window.__onNativeResult__("downloadFile", 1) on the game thread if that function exists.
     */
    public static void callbackToJS(String eventName, Object args) {
        try {
            String json = String.valueOf(args);
            String js = "if(window.__onNativeResult__) window.__onNativeResult__(" + jsLiteral(eventName) + ", " + json + ")";
            CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(js));
        } catch (Exception e) {
            Log.e(TAG, "callbackToJS error: " + eventName, e);
        }
    }

    /**
     * Sends arg to JS as a quoted string, or as null when it is null.
     */
    public static void callbackToJSString(String eventName, String arg) {
        callbackToJS(eventName, jsLiteral(arg));
    }

    /**
     * Creates the shared HTTP client and the external cache directory along with its images
     * subdirectory.
     */
    public static void init(Activity activity) {
        mMainActivity = activity;
        okHttpClient = new OkHttpClient();
        createDirectoryAtPath(getAppExtCachePath());
        createDirectoryAtPath(getAppExtCachePath() + "/images");
    }

    /**
     * Returns an empty string when the external cache directory is unavailable.
     */
    public static String getAppExtCachePath() {
        return getFilePath(mMainActivity.getExternalCacheDir());
    }

    /**
     * Returns 1 only when the directory was created by this call. A directory that already exists,
     * an empty or null path, and a failed mkdirs all return 0.
     */
    public static int createDirectoryAtPath(String dirPath) {
        Log.d(TAG, "createDirectoryAtPath:" + dirPath);
        int res = 0;
        if (dirPath!=null && !dirPath.isEmpty()){
            File f = new File(dirPath);
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    res = 0;
                } else {
                    res = 1;
                }
            }
        }
        return res;
    }

    public static String getBundleID(){
        return mMainActivity.getPackageName();
    }

    /**
     * Returns the manifest versionName, or "0" if the package lookup fails.
     */
    public static String getAppVersion()
    {
        try {
            PackageInfo pinfo = mMainActivity.getPackageManager().getPackageInfo(mMainActivity.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Returns the MD5 as 32 lowercase hex digits, or an empty string if the path is not a regular
     * file or reading fails. BigInteger drops leading zeros, so a digest starting with byte 00
     * gives 30 digits, and the loop pads it back to 32.
     */
    public static String getFileMD5(String fpath) {
        File file = new File(fpath);
        if (!file.isFile()) {
            return "";
        }
        byte[] buffer = new byte[2048];
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("MD5");

            FileInputStream in = new FileInputStream(file);
            int len;
            while ((len = in.read(buffer, 0, 2048)) != -1)
            {
                digest.update(buffer, 0, len);
            }
            in.close();
            BigInteger bigInt = new BigInteger(1, digest.digest());
            StringBuilder md5Builder = new StringBuilder(bigInt.toString(16));
            while (md5Builder.length() < 32)
                md5Builder.insert(0, "0");
            return md5Builder.toString();
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns 1 for any existing path, file or directory, and 0 otherwise.
     */
    public static int isFileExist(String filePath){
        File file = new File(filePath);
        int result = 0;
        if (file.exists()){
            result = 1;
        }
        return result;
    }

    /**
     * Reports 1 or 0 under downloadFile. An existing file counts as done when no hash is given or
     * when its MD5 matches. fileHash must not be null, and since the comparison is case-sensitive
     * against lowercase hex, an uppercase hash never matches.
     */
    public static void downloadFile(String filePath, String url, String fileHash){
        Log.d(TAG, "downloadFile:" + filePath + " url:" + url + " md5:" + fileHash);
        // 判断文件是否存在
        File file = new File(filePath);
        boolean fileExist = file.exists();
        if (fileExist) {
            Log.d(TAG, "downloadFile file exists" +filePath);
            if (fileHash.isEmpty()) {
                callbackToJS("downloadFile", 1);
                return;
            }
            String fileMD5 = getFileMD5(filePath);
            if (fileHash.equals(fileMD5)) {
                callbackToJS("downloadFile", 1);
                return;
            }
        }
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callbackToJS("downloadFile", 0);
            }

            // Runs on an OkHttp worker thread; callbackToJS moves the result to the game thread.
            @Override public void onResponse(Call call, Response response) throws IOException {
                BufferedSink sink = null;
                // The body goes to a part file that replaces the target only once it is whole, so
                // an error status or a dropped connection leaves no file that passes for complete.
                File part = new File(filePath + ".part");
                try {
                    // Results are 1 for success and 0 for failure.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    sink = Okio.buffer(Okio.sink(part));
                    sink.writeAll(response.body().source());
                    sink.close();
                    // Once renamed, the part file no longer exists, so the delete in the catch
                    // only removes a file that was never completed.
                    if (!part.renameTo(new File(filePath))) throw new IOException("rename failed");
                    boolean success = true;
                    // A hash mismatch after download leaves the downloaded file at filePath but
                    // reports 0.
                    if (!fileHash.isEmpty()) {
                        String fileMD5 = getFileMD5(filePath);
                        if (!fileHash.equals(fileMD5)) {
                            success = false;
                        }
                    }
                    int res = success?1:0;
                    callbackToJS("downloadFile", res);
                    Log.d(TAG, "downloadFile:" + filePath + " result:" + res);
                }
                catch (Exception e) {
                    part.delete();
                    callbackToJS("downloadFile", 0);
                }  finally {
                    if (sink!=null) {
                        sink.close();
                    }
                    response.close();
                }
            }
        });
    }

    /**
     * Reports under uploadFileOSS: -1 for a missing URL or file, unreadable form JSON, or a
     * network failure; otherwise the HTTP status code. reqParams must decode to a string map, and
     * null or blank input gives null params and -1.
     */
    public static void uploadFileOSS(String url, String filePath, String reqParams) {
        // 文件路径
        File file = new File(filePath == null ? "" : filePath);
        if (url == null || url.isEmpty() || !file.exists()) {
            callbackToJS("uploadFileOSS", -1);
            return;
        }
        Map<String, String> params = null;
        try {
            Type paramsType = new TypeToken<Map<String, String>>() {}.getType();
            params = new Gson().fromJson(reqParams, paramsType);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "uploadFileOSS invalid form json", e);
        }
        if (params == null) {
            callbackToJS("uploadFileOSS", -1);
            return;
        }
        // 创建OkHttpClient
        OkHttpClient client = new OkHttpClient();
        // 创建 MultipartBody.Builder 对象，用于构建请求体
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // 遍历 Map 中的参数，添加到 MultipartBody 中
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // 添加文件到 MultipartBody 中
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("image/jpeg"));
        builder.addFormDataPart("file", file.getName(), fileBody);

        // 构造 MultipartBody
        MultipartBody requestBody = builder.build();
        // 创建 Request，准备发送请求
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // 发送请求并获取响应
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callbackToJS("uploadFileOSS", -1);
                Log.e(TAG, "onFailure: ", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any response counts as a result, so a 500 is reported as 500, not as -1.
                callbackToJS("uploadFileOSS", response.code());
                response.close();
            }
        });
    }

    /**
     * Reports under uploadMultipartFile as a JS string: code 3 JSON for a missing file, code 2
     * JSON for a network failure, and otherwise the raw response body for any status. Form params
     * and headers are optional.
     */
    public static void uploadMultipartFile(String url, String filePath, String fieldName,
                                           String fileName, String reqParams, String headers) {
        File file = new File(filePath == null ? "" : filePath);
        if (!file.exists()) {
            Log.e(TAG, "uploadMultipartFile: file not found: " + filePath);
            callbackToJSString("uploadMultipartFile", "{\"code\":3,\"msg\":\"file not found\"}");
            return;
        }
        Type stringMapType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> params = null;
        Map<String, String> headerMap = null;
        try {
            // Both maps are parsed in one try, so invalid reqParams also leaves headerMap null
            // even if headers is valid.
            params = new Gson().fromJson(reqParams, stringMapType);
            headerMap = new Gson().fromJson(headers, stringMapType);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "uploadMultipartFile invalid json params", e);
        }
        // 上传专用 client，写超时 120s。
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("image/jpeg"));
        // An empty or null field name falls back to "file", and an empty or null file name falls
        // back to the file's own name.
        builder.addFormDataPart(fieldName == null || fieldName.isEmpty() ? "file" : fieldName,
                fileName == null || fileName.isEmpty() ? file.getName() : fileName, fileBody);
        Request.Builder requestBuilder = new Request.Builder().url(url).post(builder.build());
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "uploadMultipartFile onFailure: ", e);
                callbackToJSString("uploadMultipartFile", "{\"code\":2,\"msg\":\"network error\"}");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = "";
                if (response.body() != null) {
                    body = response.body().string();
                }
                Log.i(TAG, "uploadMultipartFile response: " + response.code() + " " + body);
                callbackToJSString("uploadMultipartFile", body);
            }
        });
    }

    /**
     * Returns an empty string for a null directory.
     */
    private static String getFilePath(File parentFile) {
        return parentFile != null ? parentFile.getAbsolutePath() : "";
    }

    public static String getAbsolutePath() {
        return mMainActivity.getFilesDir().getAbsolutePath();
    }

    /**
     * Writes into the private AppPrefs file; apply saves to disk asynchronously, while later reads
     * in this process already see the value.
     */
    public static void saveSharedPreferences(String key, String value) {
        SharedPreferences sharedPreferences = mMainActivity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns an empty string for a missing key.
     */
    public static String readSharedPreferences(String key) {
        SharedPreferences sharedPreferences = mMainActivity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    
    /**
     * Any failure, such as a null URL or no app able to view it, is silently ignored.
     */
    public static void openUrl(final String targetUrl) {
        try
        {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(targetUrl));
            mMainActivity.startActivity(intent);
        }
        catch(Exception ignored)
        {
        }
    }

    /**
     * From Android 12 the default vibrator comes from VibratorManager; older releases use the
     * vibrator service directly. Returns null before init.
     */
    private static Vibrator getVibrator() {
        if (mMainActivity == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) mMainActivity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return manager != null ? manager.getDefaultVibrator() : null;
        }
        return (Vibrator) mMainActivity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    // JS 传入 JSON 数组形式的震动 pattern（毫秒，等待/震动交替）；解析失败或空则退化为单次 30ms。
    public static void vibrate(String patternJson) {
        Vibrator v = getVibrator();
        if (v == null) return;
        long[] pattern = null;
        try {
            // "[0,50,100,50]" means wait 0ms, vibrate 50ms, wait 100ms, vibrate 50ms. A repeat
            // index of -1 plays it once. Null, empty or malformed input falls back to a single
            // 30ms pulse.
            pattern = new Gson().fromJson(patternJson, long[].class);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "vibrate invalid pattern: " + patternJson);
        }
        try {
            if (pattern == null || pattern.length == 0) {
                vibrateOnce(v, 30);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1); // 单次、不重复
            }
        } catch (Exception e) {
            // 失败时退回单次震动，异常不向上抛。
            Log.w(TAG, "vibrate pattern failed, fallback", e);
            try {
                vibrateOnce(v, 30);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Uses the device's default amplitude on API 26 and later, and the plain duration call before
     * that.
     */
    private static void vibrateOnce(Vibrator v, long millis) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(millis);
        }
    }
    
    public static void requestDeviceReport() {
        // Without an activity or recorded consent, JS receives an empty deviceReport string
        // instead of collected data.
        if (mMainActivity == null || !DeviceIdentity.isConsented()) {
            callbackToJSString("deviceReport", "");
            return;
        }
        // The collected JSON text is returned to JS asynchronously as a quoted string under
        // deviceReport.
        DeviceInfoCollector.collectAsync(mMainActivity, json -> callbackToJSString("deviceReport", json));
    }

    public static void setPrivacyConsented(String consented) {
        // Only the exact string "1" records consent; any other value, including null, records
        // refusal.
        DeviceIdentity.setConsented(mMainActivity, "1".equals(consented));
    }

    public static void setScreenOn(String enabled) {
        Activity act = mMainActivity;
        if (act == null) return;
        // "1" or "true" in any case keeps the screen on; anything else, including null, clears the
        // flag.
        final boolean on = "1".equals(enabled) || "true".equalsIgnoreCase(enabled);
        act.runOnUiThread(() -> {
            Window window = act.getWindow();
            if (window == null) return;
            if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    public static String getPersistentDeviceID() {
        return DeviceIdentity.getPersistentDeviceID();
    }

    // ===== 系统分享（shareContent） =====
    // 触发原生系统分享面板（ACTION_SEND / ACTION_SEND_MULTIPLE）。
    // 分享 pending 状态：优先用 chooser 的 IntentSender 广播判定用户已选择；
    // chooser 关闭后进入 pause 视为已选择，1500ms 内仍无结果视为取消。
    private static final int REQUEST_CODE_SHARE = 1002;
    /**
     * The chooser's IntentSender broadcast carries this action, addressed to this package only,
     * and shareChosenReceiver listens for it.
     */
    private static final String ACTION_SHARE_CHOSEN = "com.quanenix.ACTION_SHARE_CHOSEN";
    /**
     * True from the chooser launch until finishShare. Only one share can be pending at a time.
     */
    private static boolean sharePending = false;
    // chooser 关闭（onActivityResult）后置 true，之后的 onActivityPaused 视为已选择。
    private static boolean shareChooserClosed = false;
    // Counts chooser launches, so a fallback timer only finishes the share it was set for.
    private static int shareCount = 0;
    /**
     * Registered just before each chooser launch and unregistered in finishShare, so it lives only
     * while a share is open.
     */
    private static BroadcastReceiver shareChosenReceiver = null;

    // 由 Activity.onActivityResult 转发：chooser 关闭时进入终态判定（优先路径是 IntentSender 广播）。
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and non-pending shares are ignored. Before API 22 the chooser is
        // never started for a result, so it never arrives here.
        if (requestCode != REQUEST_CODE_SHARE) return;
        if (sharePending) {
            // 不立刻定终态：标记 chooser 已关闭，等待选中广播或 onActivityPaused；同时设兜底定时器。
            shareChooserClosed = true;
            Log.d(TAG, "share chooser closed, waiting for chosen broadcast / pause");
            // 兜底：1500ms 内仍无结果则判 CANCELLED。
            final int share = shareCount;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // If the broadcast or a pause has already finished this share, or a newer share
                // has started since, this does nothing.
                if (sharePending && share == shareCount) finishShare(false, "CANCELLED");
            }, 1500);
        }
    }

    // 由 Activity.onPause 转发：chooser 已关闭后进入 pause，视为已选择分享目标。
    public static void onActivityPaused() {
        // Launching the chooser pauses the activity while shareChooserClosed is still false, so
        // that first pause is ignored. Only a pause after the chooser returns, such as one caused
        // by the target app opening, counts as chosen.
        if (sharePending && shareChooserClosed) {
            Log.d(TAG, "share: activity paused after chooser closed, treat as chosen");
            finishShare(true, null);
        }
    }

    private static void finishShare(boolean ok, String code) {
        // The guard makes sure each share reports at most once, whichever of broadcast, pause,
        // timer or replacement comes first.
        if (!sharePending) return;
        sharePending = false;
        shareChooserClosed = false;
        unregisterShareChosenReceiver();
        emitShareResult(ok, code);
    }

    /**
     * ok becomes {"ok":true}; a failure carries its code when one is given, for example
     * {"ok":false,"code":"CANCELLED"}. The code is inserted unescaped, and JS receives the payload
     * as a string.
     */
    private static void emitShareResult(boolean ok, String code) {
        String payload;
        if (ok) {
            payload = "{\"ok\":true}";
        } else if (code != null && !code.isEmpty()) {
            payload = "{\"ok\":false,\"code\":\"" + code + "\"}";
        } else {
            payload = "{\"ok\":false}";
        }
        callbackToJSString("shareContent", payload);
    }

    private static void registerShareChosenReceiver() {
        // Registers at most once; further calls while a receiver exists do nothing.
        if (shareChosenReceiver != null || mMainActivity == null) return;
        shareChosenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ComponentName chosen = intent != null
                        ? intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT) : null;
                Log.d(TAG, "share target chosen: " + chosen);
                finishShare(true, null);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_SHARE_CHOSEN);
        // From Android 13 the export flag is passed explicitly so that other apps cannot deliver
        // this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 只接收本应用定向发出的广播，不导出。
            mMainActivity.registerReceiver(shareChosenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mMainActivity.registerReceiver(shareChosenReceiver, filter);
        }
    }

    /**
     * Both branches clear the field; unregister errors, such as for a receiver that is no longer
     * registered, are ignored.
     */
    private static void unregisterShareChosenReceiver() {
        if (shareChosenReceiver != null && mMainActivity != null) {
            try {
                mMainActivity.unregisterReceiver(shareChosenReceiver);
            } catch (Exception ignored) {
            }
            shareChosenReceiver = null;
        } else {
            shareChosenReceiver = null;
        }
    }

    // 触发系统分享面板。payload：
    // { type:"text"|"image"|"multi", text?, url?, filePaths[], mimeType?, preferPackage? }
    public static void shareContent(String payloadJson) {
        // Malformed JSON, or a field that is not a plain string where getAsString is used, throws
        // into the outer catch and reports NATIVE_ERROR.
        try {
            JsonObject payload = new Gson().fromJson(payloadJson, JsonObject.class);
            if (payload == null || mMainActivity == null) {
                emitShareResult(false, "INVALID_PARAM");
                return;
            }
            final String type = payload.has("type") ? payload.get("type").getAsString() : "";
            final String text = payload.has("text") && !payload.get("text").isJsonNull()
                    ? payload.get("text").getAsString() : "";
            final String url = payload.has("url") && !payload.get("url").isJsonNull()
                    ? payload.get("url").getAsString() : "";
            // 推荐平台包名：已安装时作为 INITIAL_INTENTS 置顶；空=纯系统面板。
            final String preferPackage = payload.has("preferPackage") && !payload.get("preferPackage").isJsonNull()
                    ? payload.get("preferPackage").getAsString() : "";
            // mimeType 由 JS 传入，缺省时按 type 兜底。
            String mimeType = payload.has("mimeType") && !payload.get("mimeType").isJsonNull()
                    ? payload.get("mimeType").getAsString() : "";

            // 解析 FileProvider URI 列表；文件不存在 → 失败
            final ArrayList<Uri> uris = new ArrayList<>();
            // Text shares attach no files. Every other type, including a missing or unknown one,
            // needs at least one existing file path.
            if ("text".equals(type)) {
                // 纯文本分享无需文件/FileProvider
                if (mimeType == null || mimeType.isEmpty()) mimeType = "text/plain";
            } else {
                JsonArray filePathsArray = payload.has("filePaths") && payload.get("filePaths").isJsonArray()
                        ? payload.getAsJsonArray("filePaths") : null;
                if (filePathsArray != null) {
                    for (JsonElement el : filePathsArray) {
                        if (el == null || el.isJsonNull()) continue;
                        String path = el.getAsString();
                        if (path == null || path.isEmpty()) continue;
                        File f = new File(path);
                        // One missing file cancels the whole share with FILE_NOT_FOUND, even if
                        // the other paths exist.
                        if (!f.exists()) {
                            emitShareResult(false, "FILE_NOT_FOUND");
                            return;
                        }
                        // getUriForFile throws for a path outside the provider's configured
                        // directories, which ends in NATIVE_ERROR through the outer catch.
                        Uri uri = FileProvider.getUriForFile(mMainActivity,
                                mMainActivity.getPackageName() + ".fileprovider", f);
                        uris.add(uri);
                    }
                }
                if (uris.isEmpty()) {
                    emitShareResult(false, "INVALID_PARAM");
                    return;
                }
                // mimeType 缺省兜底：image → image/jpeg，其它 */*
                if (mimeType == null || mimeType.isEmpty()) {
                    mimeType = "image".equals(type) ? "image/jpeg" : "*/*";
                }
            }

            final String shareMime = mimeType;

            mMainActivity.runOnUiThread(() -> {
                try {
                    // 单 pending 幂等：上一次未结就被新调用顶替 → 上一次 CANCELLED
                    if (sharePending) {
                        finishShare(false, "CANCELLED");
                    }

                    Intent sendIntent;
                    // "multi" uses SEND_MULTIPLE only with two or more files. A single file, or
                    // any other type, is sent as one EXTRA_STREAM through ACTION_SEND.
                    if ("multi".equals(type) && uris.size() > 1) {
                        sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    } else {
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        if (!uris.isEmpty()) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        }
                    }
                    sendIntent.setType(shareMime);
                    // 接收方需要读到附件，授予方必须声明 FLAG_GRANT_READ_URI_PERMISSION
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // url 非空追加到 extra.TEXT
                    String body = (text != null ? text : "")
                            + ((url != null && !url.isEmpty()) ? "\n" + url : "");
                    if (!body.trim().isEmpty()) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, body.trim());
                    }

                    // chooser：API22+ 用 IntentSender 监听选中；低版本直接 chooser
                    Intent chooser;
                    // From API 22 the chooser is given an IntentSender, so the system broadcasts
                    // ACTION_SHARE_CHOSEN with the picked component. On Android 12 and later the
                    // PendingIntent must be mutable so the system can add that extra.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        registerShareChosenReceiver();
                        Intent callbackIntent = new Intent(ACTION_SHARE_CHOSEN)
                                .setPackage(mMainActivity.getPackageName());
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                                : PendingIntent.FLAG_UPDATE_CURRENT;
                        @SuppressWarnings("UnspecifiedImmutableFlag")
                        PendingIntent pi = PendingIntent.getBroadcast(
                                mMainActivity, REQUEST_CODE_SHARE, callbackIntent, flags);
                        chooser = Intent.createChooser(sendIntent, null, pi.getIntentSender());
                    } else {
                        chooser = Intent.createChooser(sendIntent, null);
                    }

                    // 推荐平台已安装 → INITIAL_INTENTS 置顶定向直发；未安装则不处理。
                    if (preferPackage != null && !preferPackage.isEmpty()) {
                        PackageManager pm = mMainActivity.getPackageManager();
                        Intent recommended = new Intent(sendIntent);
                        recommended.setPackage(preferPackage);
                        List<ResolveInfo> installed = pm.queryIntentActivities(recommended, 0);
                        if (installed != null && !installed.isEmpty()) {
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{recommended});
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // State is set just before the launch. The count moves on so that fallback
                        // timers left over from earlier shares no longer match.
                        sharePending = true;
                        shareChooserClosed = false;
                        shareCount++;
                        mMainActivity.startActivityForResult(chooser, REQUEST_CODE_SHARE);
                    } else {
                        // 低版本无可靠取消通道：仅回传面板调用成功
                        mMainActivity.startActivity(chooser);
                        emitShareResult(true, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "shareContent startActivity error", e);
                    // A failed launch, for example with no app able to send, clears the pending
                    // state and reports NO_APP.
                    sharePending = false;
                    unregisterShareChosenReceiver();
                    emitShareResult(false, "NO_APP");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "shareContent error", e);
            emitShareResult(false, "NATIVE_ERROR");
        }
    }

    public static void startGoogleLogin(String requestId) {
        Activity act = mMainActivity;
        if (act == null) {
            // Without an activity, JS receives an empty googleLogin string immediately.
            callbackToJSString("googleLogin", "");
            return;
        }
        // The Google sign-in flow starts on the UI thread, and requestId is passed through to it.
        act.runOnUiThread(() -> GoogleAuthHelper.startGoogleOneTap(mMainActivity, requestId));
    }
}
