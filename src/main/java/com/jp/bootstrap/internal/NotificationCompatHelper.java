/*
 * Static hooks that take a service out of the foreground and apply an API 24 builder setting.
 */
package com.jp.bootstrap.internal;

import android.app.Notification;
import android.app.Service;

import androidx.core.app.ServiceCompat;

/** Notification settings of API 24 and the foreground stop. */
public final class NotificationCompatHelper {
    private NotificationCompatHelper() {
    }

    public static void stopForegroundCompat(Service service) {
        // STOP_FOREGROUND_REMOVE also removes the foreground notification.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }

    public static void configure(Notification.Builder builder) {
        // The cast selects the CharSequence[] overload, and null clears any reply history.
        builder.setRemoteInputHistory((CharSequence[]) null);
    }
}
