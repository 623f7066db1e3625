package com.jp.bootstrap.internal;

import android.app.Notification;

/** Notification settings of API 36: none are used. */
public final class BuilderExtensionHelper {
    private BuilderExtensionHelper() {
    }

    public static void apply(Notification.Builder builder) {
    }
}
