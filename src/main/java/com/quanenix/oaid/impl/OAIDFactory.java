/*
 * Chooses how to fetch the OAID from the device's maker and brand. HuaweiImpl is used when either
 * string contains one of the two vendor names it checks, and DefaultImpl is used otherwise.
 */
package com.quanenix.oaid.impl;

import android.content.Context;
import android.os.Build;

import com.quanenix.oaid.IOAID;
import com.quanenix.oaid.OAIDLog;

import java.util.Locale;

/**
 * Picks the OAID implementation for this device's vendor.
 */
public final class OAIDFactory {

    private OAIDFactory() {
    }

    public static IOAID create(Context context) {
        // Both fields are joined and lowercased with Locale.US, so the match ignores case and the
        // device language. For example, a manufacturer of "HUAWEI" becomes "huawei ...".
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        IOAID impl = maker.contains("huawei") || maker.contains("honor")
                ? new HuaweiImpl(context) : new DefaultImpl();
        OAIDLog.print("oaid impl: " + impl.getClass().getSimpleName());
        return impl;
    }
}
