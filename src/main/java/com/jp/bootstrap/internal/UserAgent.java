package com.jp.bootstrap.internal;

import android.content.Context;

import androidx.media3.common.util.Util;

/** The user agent of the download requests: the app's label with media3's suffix. */
public final class UserAgent {
    private UserAgent() {
    }

    public static String build(Context context) {
        return Util.getUserAgent(context, String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
    }
}
