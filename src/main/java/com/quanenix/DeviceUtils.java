/*
 * Helpers for hashing, truncating, reading system properties and files, running a command for its
 * first output line, and hashing the app's own signing certificate. Each one catches its own
 * failures and returns an empty string or list, so callers need no exception handling.
 * execFirstLine bounds its wait on the child process with a timeout and destroys the process on
 * every path.
 */
package com.quanenix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers shared by DeviceIdentity, DeviceInfoCollector and DeviceRiskDetector. None of
 * them throws: a failure gives "" or an empty result.
 */
public final class DeviceUtils {

    /**
     * How long, in milliseconds, execFirstLine waits for the command to print and exit before it
     * returns "".
     */
    private static final long EXEC_TIMEOUT_MS = 1500L;

    private DeviceUtils() {
    }

    /** Lowercase SHA-256 hex of the bytes. */
    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff gives the byte's 0..255 value, so each byte prints as exactly
                // two hex digits (10 prints as "0a") and a 32-byte digest gives 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Lowercase SHA-256 hex of the string's UTF-8 bytes. */
    public static String sha256Hex(String value) {
        // A null string is hashed as zero bytes instead of throwing.
        return sha256Hex(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
    }

    /** At most max characters of the value; null gives "". */
    public static String truncate(String value, int max) {
        if (value == null) return "";
        // For example, a max of 3 turns "abcdef" into "abc", and a value no longer than max comes
        // back unchanged.
        return value.length() > max ? value.substring(0, max) : value;
    }

    /** An Android system property, "" when it is unset or can't be read. */
    public static String getProp(String key) {
        try {
            // android.os.SystemProperties is not in the public SDK, so its static get(String) is
            // looked up and called by reflection, which is why invoke receives a null target.
            Object v = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return v == null ? "" : v.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** At most max lines of the file; empty when it can't be read. */
    public static List<String> readLines(String path, int max) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            // The size check runs before readLine, so no line past max is read, and a max of 0
            // reads nothing.
            while (lines.size() < max && (line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Throwable ignored) {
        }
        return lines;
    }

    /**
     * The first line the command prints, "" when it fails or doesn't end in time. The wait is bounded
     * by a FutureTask on a daemon thread, as Process.waitFor(long, TimeUnit) is API 26 and later.
     */
    public static String execFirstLine(String... command) {
        Process process = null;
        try {
            // Stderr is merged into stdout, so the first line can be an error message rather than
            // normal output.
            final Process started = new ProcessBuilder(command).redirectErrorStream(true).start();
            process = started;
            // The read happens inside the task, so a command that never prints blocks only the
            // helper thread and not the caller.
            FutureTask<String> task = new FutureTask<String>(() -> {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                    String line = reader.readLine();
                    // Because of waitFor, the task ends only when the command exits, so a command
                    // that keeps running after its first line also runs into the timeout and gives
                    // "".
                    started.waitFor();
                    return line == null ? "" : line.trim();
                }
            });
            Thread t = new Thread(task, "exec-first-line");
            // A daemon thread, so a stuck reader never keeps the JVM alive.
            t.setDaemon(true);
            t.start();
            // A timeout, an interruption or an exception inside the task all reach the catch below
            // and give "".
            return task.get(EXEC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            return "";
        } finally {
            // The process is destroyed on every path, including success and timeout, so no child
            // process is left running.
            if (process != null) process.destroy();
        }
    }

    /**
     * Returns true at the first path that exists, and false for an empty array.
     */
    public static boolean anyFileExists(String[] paths) {
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /** Lowercase SHA-256 hex of the app's first signing certificate, "" when there is none. */
    @SuppressWarnings("deprecation")
    public static String selfSignatureSha256(Context context) {
        // API 28 and later read signingInfo, while older releases read the deprecated signatures
        // field. In both cases only the first signer is hashed.
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = pi.signingInfo == null ? null : pi.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) return "";
            return sha256Hex(signatures[0].toByteArray());
        } catch (Throwable t) {
            return "";
        }
    }
}
