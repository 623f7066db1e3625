/*
 * Starts or stops a keep-alive service, named by class, in the app's own package. It uses
 * startForegroundService on API 26 and up and startService below that. All start and stop failures
 * are swallowed, so a caller gets no signal when holding fails.
 */
package com.jp.runtime.shell;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class PluginPlaybackKeepAlive {
    public static final int $stable = 0;
    public static final String SERVICE_CLASS_NAME = "com.jp.bootstrap.PluginPlaybackKeepAliveService";
    public static final PluginPlaybackKeepAlive INSTANCE = new PluginPlaybackKeepAlive();

    private PluginPlaybackKeepAlive() {
        super();
    }

    public static void setHeld(Context context, boolean held) {
        // The intent is explicit and targets the calling app's own package, so only that service
        // can receive it.
        Intent serviceIntent = new Intent().setClassName(context.getPackageName(), "com.jp.bootstrap.PluginPlaybackKeepAliveService");
        if (held) {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(serviceIntent);
                    return;
                }
                context.startService(serviceIntent);
            } catch (Throwable ignored) {
            }
            return;
        }
        try {
            context.stopService(serviceIntent);
        } catch (Throwable ignored) {
        }
    }
}
