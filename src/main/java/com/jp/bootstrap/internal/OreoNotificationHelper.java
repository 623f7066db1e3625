/*
 * Static hooks that create a channel-bound Notification.Builder and apply API 26 settings to it,
 * one setter each: applyDefaults hides the badge icon, applyCategory clears the settings text,
 * applyColor clears the shortcut id, and applyTimeout sets the timeout to 0.
 */
package com.jp.bootstrap.internal;

import android.app.Notification;
import android.content.Context;

/** Notification settings of API 26 and later. */
public final class OreoNotificationHelper {
    private OreoNotificationHelper() {
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void applyDefaults(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void applyCategory(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void applyColor(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void applyTimeout(Notification.Builder builder) {
        builder.setTimeoutAfter(0L);
    }

    public static void setGroupAlertBehavior(Notification.Builder builder, int behavior) {
        // The behavior value is passed to the platform as given, without any check here.
        builder.setGroupAlertBehavior(behavior);
    }
}
