/*
 * Runs a fixed set of device-risk probes on Android and collects their verdicts into one
 * JSONObject keyed by risk name. detect() first builds a Snapshot that reads /proc/self/maps,
 * /proc/self/mounts, /proc/cpuinfo and the battery temperature once, then hands it to each probe
 * so they share those reads. Each probe returns on its first match through hit(), which logs the
 * match and appends "key=reason" to a per-thread buffer. put() turns a probe's boolean or thrown
 * error into "true", "false" or "unknown". Callers read the collected reasons afterwards with
 * consumeReasons() on the same thread that ran detect().
 */
package com.quanenix;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Runs the device-risk probes and returns one string per key ("true" / "false" / "unknown").
 * Each probe is wrapped by {@code put()} so a failing probe reports "unknown" instead of
 * breaking the others.
 */
public final class DeviceRiskDetector {

    private static final String TAG = "DeviceRiskDetector";
    /**
     * The three tri-state values written by put() and triState(); the "debug" key is the one entry
     * that carries a number string instead.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String UNKNOWN = "unknown";

    // Release-build signing-cert SHA-256 hex. Empty => app_tampered = "unknown".
    private static final String[] RELEASE_SIGNATURE_SHA256 = {
            "48a61261adc23e7982b8e35b24355851cec412c0121d618011cfe864b1cb3d1f",
    };

    /**
     * isRooted() checks each of these directories for a child file named "su".
     */
    private static final String[] SU_DIRS = {
            "/system/bin", "/system/xbin", "/sbin", "/vendor/bin",
            "/data/local/bin", "/data/local/xbin", "/su/bin", "/su/xbin",
            "/system/sd/xbin", "/system/bin/failsafe", "/odm/bin", "/product/bin",
    };
    /**
     * Any single existing path is enough for hasMagisk() to report a hit.
     */
    private static final String[] MAGISK_FILES = {
            "/sbin/.magisk", "/data/adb/magisk", "/data/adb/modules",
            "/data/adb/magisk.db", "/cache/.disable_magisk", "/dev/.magisk.unblock",
    };
    private static final String[] XPOSED_FILES = {
            "/system/framework/XposedBridge.jar",
            "/system/lib/libxposed_art.so",
            "/system/lib64/libxposed_art.so",
    };
    /**
     * Paths checked all together through DeviceUtils.anyFileExists; one existing entry is enough
     * for isEmulator().
     */
    private static final String[] EMULATOR_FILES = {
            "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props",
            "/dev/socket/genyd", "/dev/socket/baseband_genyd",
            // Houdini ARM-on-x86 translator.
            "/system/lib/libhoudini.so", "/system/lib64/libhoudini.so",
    };
    /**
     * Matched as substrings against lower-cased Build fields, so every entry must stay lowercase
     * or it can never match.
     */
    private static final String[] EMULATOR_KEYWORDS = {
            "generic", "goldfish", "ranchu", "vbox", "sdk_gphone", "google_sdk", "emulator",
            "nox", "ttvm", "ldplayer", "bluestacks", "mumu", "android_x86", "droid4x", "genymotion",
    };

    // android.os.Build.VERSION.SDK_INT -> expected leading integer of VERSION.RELEASE.
    private static final Map<Integer, Integer> SDK_TO_MAJOR = new HashMap<>();
    static {
        // Several SDK levels share one major release, for example 31 and 32 both expect 12; an
        // SDK_INT missing from this map (below 21 or above 36) skips the release check in
        // isDeviceInfoTampered().
        SDK_TO_MAJOR.put(21, 5); SDK_TO_MAJOR.put(22, 5);
        SDK_TO_MAJOR.put(23, 6);
        SDK_TO_MAJOR.put(24, 7); SDK_TO_MAJOR.put(25, 7);
        SDK_TO_MAJOR.put(26, 8); SDK_TO_MAJOR.put(27, 8);
        SDK_TO_MAJOR.put(28, 9);
        SDK_TO_MAJOR.put(29, 10);
        SDK_TO_MAJOR.put(30, 11);
        SDK_TO_MAJOR.put(31, 12); SDK_TO_MAJOR.put(32, 12);
        SDK_TO_MAJOR.put(33, 13);
        SDK_TO_MAJOR.put(34, 14);
        SDK_TO_MAJOR.put(35, 15);
        SDK_TO_MAJOR.put(36, 16);
    }

    // Injected thread names the runtime hook frameworks create.
    private static final Set<String> HOOK_THREAD_NAMES = new HashSet<>(Arrays.asList(
            "gmain", "gum-js-loop", "gdbus", "pool-frida", "frida", "linjector"));

    /**
     * Per-reason length limit passed to DeviceUtils.truncate when hit() appends to the buffer.
     */
    private static final int MAX_REASON_LEN = 160;

    // Per-thread detail buffer filled by hit() during detect() and read by consumeReasons().
    private static final ThreadLocal<StringBuilder> REASONS = new ThreadLocal<>();

    /**
     * Static-only holder; no instances are created.
     */
    private DeviceRiskDetector() {}

    // Bit mask: 1 debuggable APK, 2 debugger connected, 4 ADB enabled, 8 developer options enabled.
    private static String debugMask(Context ctx) {
        // Each bit sits in its own try block, so one failed read leaves that bit clear and does
        // not hide the others. Example: a debuggable APK with ADB on gives 1|4 = 5, returned as
        // "5".
        int mask = 0;
        try {
            ApplicationInfo ai = ctx.getApplicationInfo();
            if (ai != null && (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) mask |= 1;
        } catch (Throwable ignored) {}
        try { if (Debug.isDebuggerConnected()) mask |= 2; } catch (Throwable ignored) {}
        try {
            // A missing setting falls back to 0, which leaves the bit clear.
            if (Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) mask |= 4;
        } catch (Throwable ignored) {}
        try {
            if (Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) mask |= 8;
        } catch (Throwable ignored) {}
        return String.valueOf(mask);
    }

    /**
     * Returns a new object on every call; the probe order below is also the order in which keys
     * are inserted.
     */
    public static JSONObject detect(Context context) {
        JSONObject result = new JSONObject();
        // A fresh buffer replaces any reasons from an earlier run on this thread that
        // consumeReasons() never read.
        REASONS.set(new StringBuilder());
        // Shared /proc and battery reads, taken once per run.
        final Snapshot snap = new Snapshot(context);

        put(result, "root",                 () -> isRooted(snap));
        put(result, "magisk",               () -> hasMagisk(snap));
        put(result, "xposed",               () -> hasXposed(snap));
        put(result, "hook",                 () -> hasHook(snap));
        put(result, "emulator",             () -> isEmulator(snap));
        put(result, "multiple",             () -> isMultiInstance(snap));
        put(result, "vpn",                  () -> isVpnActive(snap));
        // Stored as the raw bit-mask string from debugMask(), not as a tri-state.
        putRaw(result, "debug", debugMask(context));
        put(result, "device_info_tampered", () -> isDeviceInfoTampered(snap));
        putRaw(result, "app_tampered", appTampered(context));
        // Reads the volatile value the host last sampled; -1 (its initial value) reports
        // "unknown".
        putRaw(result, "mock_location", triState(DeviceSignals.lastMockLocation));
        return result;
    }

    // Compare the app's own signing-cert SHA-256 against the pinned RELEASE_SIGNATURE_SHA256:
    // a resigned APK yields a foreign cert. "unknown" when nothing is pinned or no cert is available.
    private static String appTampered(Context context) {
        if (RELEASE_SIGNATURE_SHA256.length == 0) return UNKNOWN;
        // Any non-empty hash that matches no pinned entry counts as a resigned APK; the comparison
        // ignores case.
        String sha = DeviceUtils.selfSignatureSha256(context);
        if (TextUtils.isEmpty(sha)) return UNKNOWN;
        for (String expected : RELEASE_SIGNATURE_SHA256) {
            if (sha.equalsIgnoreCase(expected)) return FALSE;
        }
        return TRUE;
    }

    /** Returns the detail gathered by the probes that fired since the last consumeReasons() on
     *  this thread ("probe=reason" joined by ';'), or "" when none did. */
    public static String consumeReasons() {
        StringBuilder sb = REASONS.get();
        // Removing the buffer means a second call returns "" until detect() runs again on this
        // thread.
        REASONS.remove();
        return sb == null ? "" : sb.toString();
    }

    /**
     * run() declares SocketException so that isVpnActive(), which can throw it, fits the lambda;
     * put() catches it with everything else.
     */
    private interface Check { boolean run() throws SocketException; }

    /**
     * Catching Throwable turns both exceptions and errors from a probe into "unknown", and the
     * other probes still run.
     */
    private static void put(JSONObject out, String key, Check check) {
        String value;
        try {
            value = check.run() ? TRUE : FALSE;
        } catch (Throwable t) {
            Log.w(TAG, "check " + key + " failed: " + t);
            value = UNKNOWN;
        }
        putRaw(out, key, value);
    }

    /**
     * Any exception from JSONObject.put is dropped, so the key is simply absent from the result in
     * that case.
     */
    private static void putRaw(JSONObject out, String key, String value) {
        try {
            out.put(key, value);
        } catch (Exception ignored) {
        }
    }

    // -1 unknown, 0 false, 1 true -> the tri-state strings.
    private static String triState(int value) {
        // Example: -1 gives "unknown", 0 gives "false", and 1 or any larger value gives "true".
        return value < 0 ? UNKNOWN : (value > 0 ? TRUE : FALSE);
    }

    // Records why a probe fired. Adds key=reason (truncated) to the per-thread buffer and
    // returns true so callers can `return hit(...)`.
    private static boolean hit(String key, String reason) {
        // Every hit is logged. The buffer is present only between detect() and consumeReasons() on
        // this thread; outside that window the hit is logged and not stored.
        Log.i(TAG, "risk " + key + " <- " + reason);
        StringBuilder sb = REASONS.get();
        if (sb != null) {
            // The ';' goes only between entries, giving for example "root=su exists in
            // /sbin;vpn=interface tun0 up".
            if (sb.length() > 0) sb.append(';');
            sb.append(key).append('=').append(DeviceUtils.truncate(reason, MAX_REASON_LEN));
        }
        return true;
    }

    // Per-detect() cache of /proc/self/maps, /proc/self/mounts, /proc/cpuinfo and the battery temperature.
    private static final class Snapshot {
        /**
         * Read once in the constructor, so every probe that scans maps or mounts, and both callers
         * of cpuIsX86(), see the same data from a single read.
         */
        final Context context;
        final List<String> maps;
        final List<String> mounts;
        final List<String> cpuinfo;
        final int batteryTempTenths;

        Snapshot(Context ctx) {
            context = ctx;
            maps = DeviceUtils.readLines("/proc/self/maps", 30_000);
            mounts = DeviceUtils.readLines("/proc/self/mounts", 4_000);
            cpuinfo = DeviceUtils.readLines("/proc/cpuinfo", 400);
            // Value is in tenths of a degree Celsius, so 250 means 25.0 °C; -1 marks a failed
            // read.
            batteryTempTenths = readBatteryTemp(ctx);
        }

        // true if any line contains any of `terms` (case-insensitive; terms already lowercase).
        private static boolean linesContain(List<String> lines, String... terms) {
            // Each line is lower-cased with Locale.US before matching, so terms passed in must
            // already be lowercase; an empty list returns false.
            for (String line : lines) {
                String l = line.toLowerCase(Locale.US);
                for (String term : terms) {
                    if (l.contains(term)) return true;
                }
            }
            return false;
        }

        private static int readBatteryTemp(Context ctx) {
            try {
                // Registering with a null receiver returns the sticky battery intent without
                // keeping a registration open.
                Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                return battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            } catch (Throwable ignored) {
                return -1;
            }
        }

        // True if /proc/cpuinfo (cached) says x86/x86_64.
        boolean cpuIsX86() {
            // Example: a line "flags : fpu vme sse sse2" matches through " sse"; the leading space
            // avoids matching inside longer words. A line "Processor : AArch64" matches none of
            // the tests.
            for (String line : cpuinfo) {
                String l = line.toLowerCase(Locale.US);
                if (l.contains("genuineintel") || l.contains("authenticamd")
                        || (l.startsWith("model name") && l.contains("intel"))
                        || (l.startsWith("flags") && l.contains(" sse"))) return true;
            }
            return false;
        }

        /**
         * Both helpers take lowercase terms and report true on the first line that contains any
         * one of them.
         */
        boolean mapsContains(String... terms) { return linesContain(maps, terms); }
        boolean mountsContains(String... terms) { return linesContain(mounts, terms); }
    }

    // Suspected root: `su` exists, `which su` resolves, test-keys build, ro.debuggable=1, ro.secure=0.
    private static boolean isRooted(Snapshot snap) {
        // Checks run from cheapest to costliest and stop at the first hit, so only one reason is
        // recorded per run.
        for (String dir : SU_DIRS) {
            if (new File(dir, "su").exists()) return hit("root", "su exists in " + dir);
        }
        String which = DeviceUtils.execFirstLine("which", "su");
        // Only an absolute path counts as resolved; any other output from the command is ignored.
        if (which.startsWith("/")) return hit("root", "which su -> " + which);
        String tags = Build.TAGS;
        // test-keys means the build was signed with test keys and not release keys.
        if (tags != null && tags.contains("test-keys")) return hit("root", "Build.TAGS=" + tags);
        if ("1".equals(DeviceUtils.getProp("ro.debuggable"))) return hit("root", "ro.debuggable=1");
        if ("0".equals(DeviceUtils.getProp("ro.secure"))) return hit("root", "ro.secure=0");
        return false;
    }

    // Magisk: its files, a /dev/.magisk* node, mount entries, or library names.
    private static boolean hasMagisk(Snapshot snap) {
        if (DeviceUtils.anyFileExists(MAGISK_FILES)) return hit("magisk", "magisk files present");
        try {
            // File.list() returns null when /dev cannot be read, and the loop is then skipped.
            String[] names = new File("/dev").list();
            if (names != null) {
                for (String name : names) {
                    if (name.startsWith(".magisk")) return hit("magisk", "/dev/" + name);
                }
            }
        } catch (Throwable ignored) {
        }
        if (snap.mountsContains("magisk")) return hit("magisk", "mounts contain magisk");
        // Zygisk and Riru load into app processes, so their library names show up in this
        // process's memory maps.
        if (snap.mapsContains("zygisk", "libriru")) return hit("magisk", "maps contain zygisk/libriru");
        return false;
    }

    // Xposed: class loadable, maps, framework files, or a stack frame in de.robv.android.xposed.*.
    private static boolean hasXposed(Snapshot snap) {
        try {
            // Succeeds only if the class can be loaded through this class's loader; only
            // ClassNotFoundException is caught, so other errors reach put() and give "unknown".
            Class.forName("de.robv.android.xposed.XposedBridge");
            return hit("xposed", "XposedBridge class loadable");
        } catch (ClassNotFoundException ignored) {
        }
        if (snap.mapsContains("xposed", "lsposed", "edxposed")) return hit("xposed", "maps contain xposed");
        if (DeviceUtils.anyFileExists(XPOSED_FILES)) return hit("xposed", "xposed files present");
        // The stack is captured at this call, so an Xposed frame appears only if the call chain
        // into this probe passes through that package.
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (frame.getClassName().startsWith("de.robv.android.xposed")) {
                return hit("xposed", "xposed frame in stack");
            }
        }
        return false;
    }

    // Generic hook detection: native hooking libs mapped into our address space, an injected
    // hook thread name, a non-zero TracerPid, or a connected Java debugger.
    private static boolean hasHook(Snapshot snap) {
        // Native hooking libraries in our own address space.
        if (snap.mapsContains(
                "frida", "substrate", "libdobby", "sandhook", "epic.so", "libwhale")) {
            return hit("hook", "maps contain hook framework");
        }
        // Injected helper threads.
        try {
            // Each /proc/self/task entry is one thread of this process, and its comm file holds
            // the thread name.
            File[] tasks = new File("/proc/self/task").listFiles();
            int scanned = 0;
            if (tasks != null) {
                for (File task : tasks) {
                    // scanned is tested before it is incremented, so at most 257 entries are read
                    // before the loop stops.
                    if (scanned++ > 256) break;
                    List<String> c = DeviceUtils.readLines(new File(task, "comm").getAbsolutePath(), 1);
                    // Thread names must equal an entry of HOOK_THREAD_NAMES after trimming and
                    // lower-casing; a substring does not count.
                    if (!c.isEmpty() && HOOK_THREAD_NAMES.contains(c.get(0).trim().toLowerCase(Locale.US))) {
                        return hit("hook", "thread " + c.get(0).trim());
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Non-zero TracerPid (ptrace attach = debugger/hook).
        for (String line : DeviceUtils.readLines("/proc/self/status", 64)) {
            // "TracerPid:" is 10 characters long, so substring(10) is the number. Example:
            // "TracerPid:\t1234" parses to 1234, which is non-zero and fires.
            if (line.startsWith("TracerPid:")) {
                try {
                    if (Integer.parseInt(line.substring(10).trim()) != 0) {
                        return hit("hook", line.trim());
                    }
                } catch (NumberFormatException ignored) {
                }
                // Only the first TracerPid line is examined, whether or not it parsed.
                break;
            }
        }
        // A connected Java debugger (JDWP).
        if (Debug.isDebuggerConnected() && hit("hook", "debugger connected")) return true;
        return false;
    }

    // Emulator: Build fields, qemu files/props, x86 cpu with an ARM ABI, missing sensors.
    private static boolean isEmulator(Snapshot snap) {
        // Null fields are skipped. Example: a MODEL of "sdk_gphone64_x86_64" contains "sdk_gphone"
        // and fires on the first keyword pass.
        for (String value : new String[]{Build.FINGERPRINT, Build.MODEL, Build.PRODUCT,
                Build.HARDWARE, Build.BOARD, Build.BRAND, Build.DEVICE, Build.MANUFACTURER}) {
            if (value == null) continue;
            String v = value.toLowerCase(Locale.US);
            for (String kw : EMULATOR_KEYWORDS) {
                if (v.contains(kw)) return hit("emulator", "build field '" + value + "' contains " + kw);
            }
        }
        if (DeviceUtils.anyFileExists(EMULATOR_FILES)) {
            return hit("emulator", "emulator files present");
        }
        if ("1".equals(DeviceUtils.getProp("ro.kernel.qemu"))
                || "1".equals(DeviceUtils.getProp("ro.boot.qemu"))) {
            return hit("emulator", "ro.kernel.qemu/ro.boot.qemu=1");
        }
        // An x86 CPU that reports an ARM primary ABI points to ARM-on-x86 translation.
        if (snap.cpuIsX86() && firstAbiIsArm()) {
            return hit("emulator", "x86 cpu with arm abi");
        }
        // Checked only when the battery temperature is exactly 0; a failed read (-1) skips the
        // sensor test, and both light and proximity sensors must be absent to fire.
        if (snap.batteryTempTenths == 0) {
            SensorManager sm = (SensorManager) snap.context.getSystemService(Context.SENSOR_SERVICE);
            if (sm != null && sm.getDefaultSensor(Sensor.TYPE_LIGHT) == null
                    && sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
                return hit("emulator", "battery temp 0 and no light/proximity sensor");
            }
        }
        return false;
    }

    // True if the primary ABI is ARM (paired with an x86 cpu => ARM-on-x86 translation = emulator).
    private static boolean firstAbiIsArm() {
        // Example: "arm64-v8a" and "armeabi-v7a" both start with "arm"; "x86_64" does not.
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 && abis[0] != null
                && abis[0].toLowerCase(Locale.US).startsWith("arm");
    }

    // Dual-space / cloned app: foreign files dir, mismatched package, a virtualization lib, a
    // secondary user.
    private static boolean isMultiInstance(Snapshot snap) {
        Context ctx = snap.context;
        String pkg = ctx.getPackageName();
        String filesDir = ctx.getFilesDir().getAbsolutePath();
        // Example: package com.example.app with files dir /data/user/0/com.example.app/files
        // passes. A dir under another user number, such as /data/user/10/..., fires here.
        if (!filesDir.startsWith("/data/user/0/" + pkg) && !filesDir.startsWith("/data/data/" + pkg)) {
            return hit("multiple", "files dir " + filesDir);
        }
        ApplicationInfo ai = ctx.getApplicationInfo();
        if (ai != null && ai.packageName != null && !pkg.equals(ai.packageName)) {
            return hit("multiple", "package name mismatch " + ai.packageName);
        }
        if (snap.mapsContains("lbe.parallel", "dualaid", "virtualapp", "dualspace",
                "excelliance", "qihoo.magic", "com.parallel.space", "multiaccount")) {
            return hit("multiple", "maps contain virtual framework");
        }
        UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
        // The primary user has serial 0, so any other user or profile fires.
        if (um != null && um.getSerialNumberForUser(Process.myUserHandle()) != 0L) {
            return hit("multiple", "user serial != 0");
        }
        return false;
    }

    // VPN: active network transport (API 23+) or a tun/ppp/tap interface up.
    private static boolean isVpnActive(Snapshot snap) throws SocketException {
        ConnectivityManager cm = (ConnectivityManager) snap.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork() exists from API 23 on; on older versions, or when cm is null, only
        // the interface scan below runs.
        if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return hit("vpn", "active network has TRANSPORT_VPN");
            }
        }
        // getNetworkInterfaces() can throw SocketException, which put() reports as "unknown".
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces != null && ifaces.hasMoreElements()) {
            NetworkInterface ni = ifaces.nextElement();
            String name = ni.getName();
            // A matching name counts only while the interface is up; "tun0" matches, and a down
            // "ppp0" does not.
            if (name != null && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("tap"))
                    && ni.isUp()) {
                return hit("vpn", "interface " + name + " up");
            }
        }
        return false;
    }

    // Device-info spoofing: fingerprint tokens vs Build fields; Build fields vs ro.product.* props;
    // declared SDK_INT vs release; x86 cpu with an ARM abi.
    private static boolean isDeviceInfoTampered(Snapshot snap) {
        // 1) Fingerprint tokens vs Build fields.
        String fp = Build.FINGERPRINT;
        // Expected form is brand/product/device:release/id/incremental:type/tags. Example:
        // "brand/prod/dev:14/AB1/42:user/release-keys" splits into head [brand,prod,dev], ver
        // [14,AB1,42] and tail [user,release-keys]. Any other section or part count skips this
        // check, and the incremental ver[2] is never compared.
        if (!TextUtils.isEmpty(fp)) {
            String[] sections = fp.split(":");
            if (sections.length == 3) {
                String[] head = sections[0].split("/"); // brand/product/device
                String[] ver = sections[1].split("/");  // release/id/incremental
                String[] tail = sections[2].split("/"); // type/tags
                if (head.length == 3 && ver.length == 3 && tail.length == 2
                        && (differs(head[0], Build.BRAND) || differs(head[1], Build.PRODUCT)
                        || differs(head[2], Build.DEVICE) || differs(ver[0], Build.VERSION.RELEASE)
                        || differs(ver[1], Build.ID)
                        || differs(tail[0], Build.TYPE) || differs(tail[1], Build.TAGS))) {
                    return hit("device_info_tampered", "fingerprint " + fp
                            + " vs brand=" + Build.BRAND + " product=" + Build.PRODUCT
                            + " device=" + Build.DEVICE + " release=" + Build.VERSION.RELEASE
                            + " id=" + Build.ID + " type=" + Build.TYPE + " tags=" + Build.TAGS);
                }
            }
        }
        // 2) Build fields vs discrete ro.product.* props.
        if (differs(DeviceUtils.getProp("ro.product.model"), Build.MODEL)
                || differs(DeviceUtils.getProp("ro.product.brand"), Build.BRAND)
                || differs(DeviceUtils.getProp("ro.product.manufacturer"), Build.MANUFACTURER)
                || differs(DeviceUtils.getProp("ro.product.device"), Build.DEVICE)) {
            // The props are read again to build the reason text; the comparison itself uses the
            // reads above.
            return hit("device_info_tampered", "props model="
                    + DeviceUtils.getProp("ro.product.model") + "/" + Build.MODEL
                    + " brand=" + DeviceUtils.getProp("ro.product.brand") + "/" + Build.BRAND
                    + " manufacturer=" + DeviceUtils.getProp("ro.product.manufacturer") + "/" + Build.MANUFACTURER
                    + " device=" + DeviceUtils.getProp("ro.product.device") + "/" + Build.DEVICE);
        }
        // 3) SDK_INT vs release; 4) x86 cpu + ARM abi.
        Integer expected = SDK_TO_MAJOR.get(Build.VERSION.SDK_INT);
        String release = Build.VERSION.RELEASE;
        if (expected != null) {
            int major = leadingInt(release);
            if (major > 0 && major != expected) {
                return hit("device_info_tampered", "sdk " + Build.VERSION.SDK_INT + " vs release " + release);
            }
        }
        // Same x86-CPU-with-ARM-ABI test as in isEmulator(), so one device can fire both keys.
        if (snap.cpuIsX86() && firstAbiIsArm()) {
            return hit("device_info_tampered", "x86 cpu with arm abi");
        }
        return false;
    }

    // True when both values are present and they don't match (case-insensitive, trimmed). An
    // absent prop is inconclusive, not tampered.
    private static boolean differs(String a, String b) {
        // Example: " Pixel " and "pixel" count as equal after trimming and ignoring case; an empty
        // or null side always gives false.
        return !TextUtils.isEmpty(a) && !TextUtils.isEmpty(b) && !a.trim().equalsIgnoreCase(b.trim());
    }

    /**
     * Returns the digits at the start of s as an int, or -1 for null, no leading digit, or a run
     * too long to fit an int.
     */
    private static int leadingInt(String s) {
        if (s == null) return -1;
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        if (i == 0) return -1;
        try {
            return Integer.parseInt(s.substring(0, i));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

}
