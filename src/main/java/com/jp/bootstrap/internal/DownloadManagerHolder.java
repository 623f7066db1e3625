package com.jp.bootstrap.internal;

import android.content.Context;

import com.jp.runtime.download.JpDownloadRuntime;

/**
 * The host's hold on the process's one download stack, JpDownloadRuntime: JpApplication binds the
 * host context here once, and the download admin reaches the stack through it.
 */
public final class DownloadManagerHolder {
    public static final DownloadManagerHolder INSTANCE = new DownloadManagerHolder();
    public static volatile Context hostContext;

    private DownloadManagerHolder() {
    }

    public static Context getHostContext() {
        return hostContext;
    }

    public JpDownloadRuntime.Components contextFor(Context context) {
        return JpDownloadRuntime.INSTANCE.components(context);
    }
}
