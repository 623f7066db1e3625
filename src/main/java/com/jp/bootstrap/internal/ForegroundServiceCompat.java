/*
 * Promotes a service to the foreground with a service type, through ServiceCompat.
 */
package com.jp.bootstrap.internal;

import android.app.Notification;
import android.app.Service;

import androidx.core.app.ServiceCompat;

/** Typed foreground starts of API 29 and later. */
public final class ForegroundServiceCompat {
    private ForegroundServiceCompat() {
    }

    public static void startForegroundTyped(Service service, int id, Notification notification, int type) {
        // ServiceCompat passes the type on API 29 and later and leaves it out on older versions.
        ServiceCompat.startForeground(service, id, notification, type);
    }

    public static void startForegroundTypedCompat(Service service, int id, Notification notification, int type) {
        // This is the same call as startForegroundTyped.
        ServiceCompat.startForeground(service, id, notification, type);
    }
}
