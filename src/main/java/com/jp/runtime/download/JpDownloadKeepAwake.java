/*
 * Keeps one process-wide DownloadStayAwake, built from the system download locks on the first
 * setActive call, and forwards every toggle to it.
 */
package com.jp.runtime.download;

import android.content.Context;

// gate 同步单次创建
public final class JpDownloadKeepAwake {

    public static final int $stable = 0;

    private static DownloadStayAwake stay;
    public static final JpDownloadKeepAwake INSTANCE = new JpDownloadKeepAwake();

    private JpDownloadKeepAwake() {
    }

    private static final Object gate = new Object();

    // 用变量取出 stay，便于 setActive
    public final void setActive(Context context, boolean active) {
        context.getClass();
        DownloadStayAwake current;
        // Creation happens under gate so concurrent first calls share one instance, while the
        // toggle itself runs outside the lock.
        synchronized (gate) {
            current = stay;
            if (current == null) {
                current = new DownloadStayAwake(JpDownloadKeepAwakeKt.systemDownloadAwakeLocks(context));
                stay = current;
            }
        }
        current.setActive(active);
    }
}
