package com.jp.bootstrap.internal;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * NotificationCompat.Builder by its fields: the icon and flags go into notification, the rest into
 * the named fields, and build makes the notification from them.
 */
public final class NotificationBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public boolean silent;
    public String category;
    public int visibility;
    private final NotificationCompat.Builder builder;

    public NotificationBuilder(Context context, String channelId) {
        builder = new NotificationCompat.Builder(context, channelId);
    }

    public static CharSequence limitLength(CharSequence value) {
        return value != null && value.length() > MAX_CHARSEQUENCE_LENGTH ? value.subSequence(0, MAX_CHARSEQUENCE_LENGTH) : value;
    }

    public Notification build() {
        return builder.setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setSilent(silent)
                .setCategory(category)
                .setVisibility(visibility)
                .build();
    }
}
