/*
 * Static hooks that apply notification-builder settings from API 29 and start a service in the
 * foreground. Each call works only on the builder or service passed in, and no state is kept
 * between calls.
 */
package com.jp.bootstrap.internal;

import android.app.Notification;
import android.app.Service;

import androidx.core.app.ServiceCompat;

/** Notification settings and typed foreground starts of API 29 and later. */
public final class ForegroundServiceHelper {
    private ForegroundServiceHelper() {
    }

    public static void configureBuilder(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void configureCompat(Notification.Builder builder) {
        // Passing null clears any bubble metadata set earlier on this builder.
        builder.setBubbleMetadata(null);
    }

    public static void startForegroundWithType(Service service, int id, Notification notification, int type) {
        ServiceCompat.startForeground(service, id, notification, type);
    }

    /**
     * Takes the same arguments and makes the same ServiceCompat call as startForegroundWithType,
     * so the type is passed on here as well.
     */
    public static void startForegroundLegacy(Service service, int id, Notification notification, int type) {
        ServiceCompat.startForeground(service, id, notification, type);
    }
}
