/*
 * Holds process-wide flags for the analytics SDK and runs its setup once per process.
 */
package com.jp.bootstrap.internal;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;

import java.util.concurrent.atomic.AtomicBoolean;

/** Analytics of the provider's process: set up once, then the last reported foreground state. */
public final class AnalyticsState {
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static final AtomicBoolean inForeground = new AtomicBoolean(false);

    private AnalyticsState() {
    }

    public static void init(Application application) {
        // Locking on the flag makes concurrent callers wait, so a second caller sees true and
        // returns without setting up again.
        synchronized (initialized) {
            if (initialized.get()) {
                return;
            }
            UMConfigure.init(application, "YOUR_UMENG_APP_KEY", "JP", 1, "");
            // The flag is set only after init returns, so an exception leaves it false and the
            // next call tries again.
            initialized.set(true);
        }
    }
}
