package com.jp.bootstrap.internal;

import android.app.Notification;
import android.app.Service;

import androidx.core.app.ServiceCompat;

/** Enters the foreground with a service type (Android 10+). */
public final class ForegroundServiceCompat {
    private ForegroundServiceCompat() {
    }

    public static void startForegroundTyped(Service service, int id, Notification notification, int type) {
        ServiceCompat.startForeground(service, id, notification, type);
    }

    public static void startForegroundTypedCompat(Service service, int id, Notification notification, int type) {
        ServiceCompat.startForeground(service, id, notification, type);
    }
}
