/*
 * Stand-in for Tencent Bugly's crash reporting, an outside service. A plain stand-in: it records
 * that reporting was set up and sends nothing anywhere.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public final class CrashReport {

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("CrashReport", "crash reporting stand-in for app " + appId + " (debug " + isDebug + "): nothing is uploaded");
    }
}
