/*
 * Builds a JSON device profile for the running app: collect writes a root object with identifiers
 * from DeviceIdentity, a risk label from DeviceRiskDetector and timing fields, and nests a
 * device_detail object that detail fills from Build fields, system properties, /proc/cpuinfo,
 * system services, Settings tables and the app's own package data. Every detail value goes in as a
 * string through put or putRaw, so numbers and flags arrive as text. Each helper catches its own
 * failures and either skips keys or writes an empty string, so one unreadable source does not
 * abort the report. collectAsync runs the same path on a background thread and returns the
 * serialized text.
 */
package com.quanenix;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备画像采集器,输出一个 JSON 对象。
 */
public final class DeviceInfoCollector {
    private static final String TAG = "DeviceInfoCollector";
    /** 上报结构版本。 */
    private static final int REPORT_VER = 1;
    /**
     * Cap used by put for ordinary detail values; the larger caps below apply only where putRaw is
     * called directly with them, and riskReasons uses its own literal 512.
     */
    private static final int MAX_STR = 128;
    private static final int MAX_FINGERPRINT = 255;
    private static final int MAX_SENSOR_TYPES = 512;

    /** 异步采集回调。 */
    public interface Callback {
        void onReport(String jsonReport);
    }

    private DeviceInfoCollector() {}

    /** 同步采集,返回完整设备画像 JSON。 */
    public static JSONObject collect(Context context) throws JSONException {
        // Elapsed realtime is used for the duration so wall-clock changes during collection do not
        // skew collect_cost_ms.
        long start = SystemClock.elapsedRealtime();
        // Every lookup below uses the application context rather than the context the caller
        // passed.
        Context ctx = context.getApplicationContext();
        JSONObject root = new JSONObject();
        root.put("platform", "android");
        root.put("report_ver", REPORT_VER);
        // 稳定标识块
        root.put("device_id", DeviceIdentity.getDeviceId());
        root.put("id_source", DeviceIdentity.getIdSource());
        root.put("install_id", DeviceIdentity.getInstallId());
        // Unix seconds, truncated by integer division, unlike the millisecond duration and uptime
        // fields.
        root.put("collected_at", System.currentTimeMillis() / 1000L);
        // 风险判定
        root.put("device_risk_label", DeviceRiskDetector.detect(ctx));
        // Read in the same call right after detect; an empty string leaves riskReasons out of the
        // detail object.
        String riskReasons = DeviceRiskDetector.consumeReasons();
        // 采集与环境块
        JSONObject detail = detail(ctx);
        if (!riskReasons.isEmpty()) {
            // Calls putRaw with a 512-character cap, so the 128-character limit of put does not
            // apply to the reasons.
            putRaw(detail, "riskReasons", DeviceUtils.truncate(riskReasons, 512));
        }
        root.put("device_detail", detail);
        // The cost includes detail, so it covers every lookup in the report.
        root.put("collect_cost_ms", SystemClock.elapsedRealtime() - start);
        return root;
    }

    /** 异步采集:在工作线程采集,回调返回 JSON 字符串(失败时为空串)。 */
    public static void collectAsync(final Context context, final Callback cb) {
        // The worker passes the caller's context to collect, which switches to the application
        // context itself.
        Thread t = new Thread(() -> {
            String report;
            try {
                report = collect(context).toString();
            } catch (Throwable e) {
                Log.e(TAG, "collect failed", e);
                report = "";
            }
            // The callback runs on the device-report thread, not the caller's; with a null
            // callback the result is dropped.
            if (cb != null) cb.onReport(report);
        }, "device-report");
        // Daemon, so a running collection does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Appends keys to one object in a fixed order; a helper that fails partway keeps the keys it
     * wrote before the failure and the next helper still runs.
     */
    private static JSONObject detail(Context ctx) {
        JSONObject d = new JSONObject(); // 保持字段插入顺序
        // —— 标识
        put(d, "androidId", DeviceIdentity.getAndroidId());
        put(d, "oaid", DeviceIdentity.getOaid());
        put(d, "oaidSource", DeviceIdentity.getOaidSource());
        put(d, "mediaDrmId", DeviceIdentity.getWidevineId());
        put(d, "installId", DeviceIdentity.getInstallId());
        // —— 设备 / ROM
        put(d, "brand", Build.BRAND);
        put(d, "manufacturer", Build.MANUFACTURER);
        put(d, "model", Build.MODEL);
        put(d, "product", Build.PRODUCT);
        put(d, "hardware", Build.HARDWARE);
        put(d, "display", Build.DISPLAY);
        put(d, "host", Build.HOST);
        put(d, "bootloader", Build.BOOTLOADER);
        // The fingerprint gets the 255-character cap instead of 128.
        putRaw(d, "fingerprint", DeviceUtils.truncate(Build.FINGERPRINT, MAX_FINGERPRINT));
        put(d, "androidVersion", Build.VERSION.RELEASE);
        int sdk = Build.VERSION.SDK_INT;
        put(d, "sdkVersion", String.valueOf(sdk));
        // SECURITY_PATCH exists only from API 23; earlier releases get an empty string.
        put(d, "securityPatch", sdk >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : "");
        put(d, "kernelVersion", System.getProperty("os.version"));
        String[] abis = Build.SUPPORTED_ABIS;
        // Joined in array order, e.g. "arm64-v8a,armeabi-v7a".
        put(d, "abiType", abis == null ? "" : TextUtils.join(",", abis));
        fillCpuInfo(d);
        put(d, "coresCount", String.valueOf(Runtime.getRuntime().availableProcessors()));
        put(d, "verifiedBootState", DeviceUtils.getProp("ro.boot.verifiedbootstate"));
        put(d, "flashLocked", DeviceUtils.getProp("ro.boot.flash.locked"));
        put(d, "vbMetaDigest", DeviceUtils.getProp("ro.boot.vbmeta.digest"));
        fillRomInfo(d);
        fillMemoryAndStorage(ctx, d);
        fillBattery(ctx, d);
        fillScreen(ctx, d);
        // —— 系统环境
        Locale locale = Locale.getDefault();
        put(d, "language", locale.getLanguage());
        put(d, "country", locale.getCountry());
        TimeZone tz = TimeZone.getDefault();
        put(d, "timezone", tz.getID());
        // Offset at the current instant, so daylight saving is included; a zone at UTC+8 gives
        // 28800000 / 60000 = "480".
        put(d, "timezoneOffset", String.valueOf(tz.getOffset(System.currentTimeMillis()) / 60000));
        put(d, "networkType", networkType(ctx));
        put(d, "dataRoaming", globalInt(ctx, "data_roaming")); // 网络环境:漫游状态
        put(d, "httpProxy", httpProxy()); // 网络环境:代理配置(host:port,无则空)
        put(d, "adbEnabled", globalInt(ctx, "adb_enabled"));
        put(d, "developmentSettingEnabled", globalInt(ctx, "development_settings_enabled"));
        put(d, "accessibilityEnabled", secureInt(ctx, "accessibility_enabled"));
        put(d, "touchExplorationEnabled", secureInt(ctx, "touch_exploration_enabled"));
        // 系统启动次数(API 24+)
        put(d, "bootCount", sdk >= Build.VERSION_CODES.N ? globalInt(ctx, "boot_count") : "");
        fillSensors(ctx, d);
        // —— 应用自身
        fillSelfApp(ctx, d);
        put(d, "webviewVersion", webviewVersion());
        // Milliseconds since boot, counting deep sleep.
        put(d, "uptimeMs", String.valueOf(SystemClock.elapsedRealtime()));
        return d;
    }

    // ===================== 各字段提取 =====================

    private static void fillCpuInfo(JSONObject d) {
        String hardware = "";
        String processor = "";
        // Matching uses a lowercased copy, but the value is cut from the raw line after its first
        // colon, so its case is kept.
        for (String raw : DeviceUtils.readLines("/proc/cpuinfo", 400)) {
            String line = raw.toLowerCase(Locale.US);
            int idx = raw.indexOf(':');
            // A line with no colon, or a colon at index 0, yields an empty value.
            String value = idx > 0 ? raw.substring(idx + 1).trim() : "";
            // Only the first non-empty hardware value is kept; a matching line with an empty value
            // leaves the field open for a later line.
            if (hardware.isEmpty() && line.startsWith("hardware")) {
                hardware = value;
            } else if (processor.isEmpty()
                    && (line.startsWith("processor\t") || line.startsWith("processor ")
                            || line.startsWith("model name"))) {
                // Digits-only values are skipped, so numbered "processor\t: 0" lines never fill
                // cpuProcessor, while a text value such as a model name is kept.
                if (!value.isEmpty() && !TextUtils.isDigitsOnly(value)) processor = value;
            }
        }
        put(d, "cpuHardware", hardware);
        put(d, "cpuProcessor", processor);
    }

    /**
     * Memory and storage are in bytes; separate try blocks let storage be written even if the
     * memory lookup fails.
     */
    private static void fillMemoryAndStorage(Context ctx, JSONObject d) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            if (am != null) {
                am.getMemoryInfo(mi);
                put(d, "totalMemory", String.valueOf(mi.totalMem));
                put(d, "availableMemory", String.valueOf(mi.availMem));
            }
        } catch (Throwable ignore) {}
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            put(d, "totalStorage", String.valueOf(stat.getTotalBytes()));
            put(d, "availableStorage", String.valueOf(stat.getAvailableBytes()));
        } catch (Throwable ignore) {}
    }

    /** ROM 识别。 */
    private static void fillRomInfo(JSONObject d) {
        // Writes "true" only when the class can be loaded in this process; any failure to load
        // writes "false".
        boolean harmony;
        try {
            Class.forName("ohos.system.version.SystemVersion");
            harmony = true;
        } catch (Throwable t) {
            harmony = false;
        }
        put(d, "harmonyOS", harmony ? "true" : "false");
        // Order matters: the loop stops at the first property with a usable value, so a device
        // setting several keys reports the earlier entry; ColorOS is listed twice to check two
        // property names.
        String[][] map = {
                {"EMUI", "ro.build.version.emui"},
                {"MagicOS", "ro.build.version.magic"},
                {"MIUI", "ro.miui.ui.version.name"},
                {"HyperOS", "ro.mi.os.version.name"},
                {"OriginOS", "ro.vivo.os.version"},
                {"ColorOS", "ro.build.version.opporom"},
                {"ColorOS", "ro.build.version.oplusrom"},
                {"OneUI", "ro.build.version.oneui"},
                {"Flyme", "ro.build.display.id"},
                {"ZUI", "ro.com.zui.version"},
        };
        String romName = "";
        String romVersion = "";
        for (String[] entry : map) {
            String v = DeviceUtils.getProp(entry[1]);
            if (TextUtils.isEmpty(v)) continue;
            // ro.build.display.id is counted as Flyme only when its value contains "flyme" in any
            // case; otherwise the scan moves on.
            if ("Flyme".equals(entry[0]) && !v.toLowerCase(Locale.US).contains("flyme")) {
                continue;
            }
            romName = entry[0];
            romVersion = v;
            break;
        }
        put(d, "romName", romName);
        put(d, "romVersion", romVersion);
    }

    private static void fillScreen(Context ctx, JSONObject d) {
        try {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // Pixel size as reported for the app's resources, e.g. "1080x2400".
            put(d, "screenResolution", dm.widthPixels + "x" + dm.heightPixels);
            put(d, "screenDensity", String.valueOf(dm.densityDpi));
            // Guards against dividing by zero; 1080/400 = 2.7 and 2400/400 = 6.0 give sqrt(7.29 +
            // 36) ≈ 6.58, written "6.58".
            if (dm.xdpi > 0 && dm.ydpi > 0) {
                double wi = dm.widthPixels / (double) dm.xdpi;
                double hi = dm.heightPixels / (double) dm.ydpi;
                put(d, "screenInches", String.format(Locale.US, "%.2f", Math.sqrt(wi * wi + hi * hi)));
            }
        } catch (Throwable ignore) {}
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm == null ? null : wm.getDefaultDisplay();
            if (display != null) {
                // Rounded to whole hertz, e.g. 59.94 becomes "60".
                put(d, "refreshRate", String.format(Locale.US, "%.0f", display.getRefreshRate()));
            }
        } catch (Throwable ignore) {}
        // 系统级显示/休眠设置(亮度 / 屏幕休眠时长)
        put(d, "screenBrightness", systemInt(ctx, "screen_brightness"));
        put(d, "screenOffTimeout", systemInt(ctx, "screen_off_timeout"));
    }

    private static void fillBattery(Context ctx, JSONObject d) {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // 注意:null 接收器仅读取 sticky intent,不注册广播接收器
            Intent intent = ctx.registerReceiver(null, filter);
            // Without a sticky intent no battery keys are written.
            if (intent == null) return;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer percentage: level 45 with scale 200 gives 4500 / 200 = 22; the key is left
            // out when either extra is missing.
            if (level >= 0 && scale > 0) put(d, "batteryLevel", String.valueOf(level * 100 / scale));
            // A missing extra defaults to -1, which both mappers turn into "unknown".
            put(d, "batteryStatus", batteryStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)));
            put(d, "batteryHealthStatus", batteryHealth(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)));
            // 电池温度(值为 ℃ × 10)
            put(d, "batteryTemp", String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)));
        } catch (Throwable ignore) {}
    }

    private static void fillSensors(Context ctx, JSONObject d) {
        try {
            SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            if (sm == null) return;
            List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);
            TreeSet<Integer> types = new TreeSet<>();
            // The TreeSet drops duplicate types and sorts them ascending, while sensorCount counts
            // every sensor, so two accelerometers give a count of 2 but list type 1 once.
            for (Sensor s : sensors) types.add(s.getType());
            put(d, "sensorCount", String.valueOf(sensors.size()));
            // 去重排序后的传感器类型,逗号分隔
            putRaw(d, "sensorTypes", DeviceUtils.truncate(TextUtils.join(",", types), MAX_SENSOR_TYPES));
        } catch (Throwable ignore) {}
    }

    private static void fillSelfApp(Context ctx, JSONObject d) {
        // Written before the try so the package name is present even if the PackageManager lookup
        // fails; a failure inside the try drops every later key in that block.
        String pkg = ctx.getPackageName();
        put(d, "packageName", pkg);
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            put(d, "appVersion", pi.versionName);
            // From API 28 the long version code is used; older releases read the int versionCode
            // field.
            put(d, "appVersionCode",
                    String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? pi.getLongVersionCode() : pi.versionCode));
            put(d, "firstInstallTime", String.valueOf(pi.firstInstallTime));
            put(d, "lastUpdateTime", String.valueOf(pi.lastUpdateTime));
            String installer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The installer name can be null, which putRaw writes as an empty string.
                installer = pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            } else {
                // getInstallerPackageName 在 API 30 起已废弃,但旧版本仍需使用
                @SuppressWarnings("deprecation")
                String legacy = pm.getInstallerPackageName(pkg);
                installer = legacy;
            }
            put(d, "installerPackage", installer);
        } catch (Throwable ignore) {}
        // Outside the try, so the signature is recorded even when the package lookup fails.
        put(d, "signatureSha256", DeviceUtils.selfSignatureSha256(ctx));
        // 应用沙箱信息:文件目录绝对路径 + 当前用户序号
        try {
            put(d, "filesAbsolutePath", ctx.getFilesDir().getAbsolutePath());
        } catch (Throwable ignore) {}
        try {
            UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            if (um != null) {
                // Serial number of the user this process runs as.
                put(d, "userSerial",
                        String.valueOf(um.getSerialNumberForUser(android.os.Process.myUserHandle())));
            }
        } catch (Throwable ignore) {}
    }

    // ===================== 映射 / 辅助 =====================

    private static String batteryStatus(int status) {
        // Any status not listed, including -1 for a missing extra, maps to "unknown".
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "discharging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "not_charging";
            default:
                return "unknown";
        }
    }

    /**
     * Same scheme as batteryStatus: listed health constants get names, anything else is "unknown".
     */
    private static String batteryHealth(int health) {
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "overheat";
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "dead";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "over_voltage";
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "cold";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return "failure";
            default:
                return "unknown";
        }
    }

    /**
     * The current WebView package can only be queried from API 26; older releases and failures
     * return an empty string.
     */
    private static String webviewVersion() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo pi = WebView.getCurrentWebViewPackage();
                return pi == null ? "" : pi.versionName;
            }
        } catch (Throwable ignore) {}
        return "";
    }

    /** 连接类型。 */
    private static String networkType(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // An empty string means the state could not be read (no service or below API 23), as
            // distinct from "none", which means no active network or no capabilities for it.
            if (cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "";
            Network net = cm.getActiveNetwork();
            NetworkCapabilities nc = net == null ? null : cm.getNetworkCapabilities(net);
            if (nc == null) return "none";
            // Wi-Fi is checked first, so a network reporting both Wi-Fi and cellular transports is
            // reported as "wifi".
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (Throwable t) {
            return "";
        }
    }

    /** Global 命名空间整型设置(data_roaming / adb_enabled / development_settings_enabled / boot_count 等)。 */
    private static String globalInt(Context ctx, String key) {
        // getInt without a default throws when the setting is absent; the catch turns that into an
        // empty string, so an absent setting stays distinct from "0".
        try {
            return String.valueOf(Settings.Global.getInt(ctx.getContentResolver(), key));
        } catch (Throwable t) {
            return "";
        }
    }

    /** Secure 命名空间整型设置(accessibility_enabled / touch_exploration_enabled 等)。 */
    private static String secureInt(Context ctx, String key) {
        // Same pattern as globalInt against the Secure table.
        try {
            return String.valueOf(Settings.Secure.getInt(ctx.getContentResolver(), key));
        } catch (Throwable t) {
            return "";
        }
    }

    /** System 命名空间整型设置(screen_brightness / screen_off_timeout 等)。 */
    private static String systemInt(Context ctx, String key) {
        // Same pattern as globalInt against the System table.
        try {
            return String.valueOf(Settings.System.getInt(ctx.getContentResolver(), key));
        } catch (Throwable t) {
            return "";
        }
    }

    /** HTTP 代理配置,形如 "host:port"(无代理返回空串)。 */
    private static String httpProxy() {
        try {
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            if (TextUtils.isEmpty(host)) return "";
            return TextUtils.isEmpty(port) ? host : host + ":" + port;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Applies the 128-character cap, then hands off to putRaw.
     */
    private static void put(JSONObject json, String key, String value) {
        putRaw(json, key, DeviceUtils.truncate(value, MAX_STR));
    }

    private static void putRaw(JSONObject json, String key, String value) {
        try {
            // Null becomes an empty string so every written key holds a string; any exception from
            // put is swallowed and that key is simply missing.
            json.put(key, value == null ? "" : value);
        } catch (Exception ignore) {}
    }
}
