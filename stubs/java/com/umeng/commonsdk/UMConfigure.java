/*
 * Stand-in for the Umeng analytics SDK's configuration entry (not served by any registry here). An
 * analytics service is not rebuilt: the stand-in sends nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public final class UMConfigure {
    private static volatile boolean logEnabled;

    private UMConfigure() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        if (logEnabled) {
            Log.i("UMConfigure", "init channel=" + channel + " deviceType=" + deviceType);
        }
    }
}
