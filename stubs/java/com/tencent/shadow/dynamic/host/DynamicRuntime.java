/*
 * Stand-in for Tencent Shadow's dynamic runtime loader (Shadow is served by no registry here). The
 * stand-in runs the plugin from the app's own classes, so after a restart of the plugin process
 * there is no runtime class loader to restore.
 */
package com.tencent.shadow.dynamic.host;

import android.content.Context;

public final class DynamicRuntime {
    private DynamicRuntime() {
    }

    /** Returns whether a runtime was restored: never, as there is none to restore. */
    public static boolean recoveryRuntime(Context context) {
        return false;
    }
}
