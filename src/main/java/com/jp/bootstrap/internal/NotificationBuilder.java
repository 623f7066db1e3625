/*
 * Mutable holder of notification fields that build() turns into a Notification through
 * NotificationCompat.Builder on the stored channel. Callers set the public fields and then call
 * build, which can be called again after further changes.
 */
package com.jp.bootstrap.internal;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/** The fields of a notification to build; build() hands them to NotificationCompat. */
public final class NotificationBuilder {
    /**
     * 5 * 1024 = 5120 characters; limitLength cuts longer text to its first 5120.
     */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    /** Template: its icon and flags are copied into the built notification. */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public boolean silent;
    public String category;
    public int visibility;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitLength(CharSequence text) {
        // Null passes through, and text of exactly 5120 characters is kept whole.
        return text != null && text.length() > MAX_CHARSEQUENCE_LENGTH ? text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) : text;
    }

    public Notification build() {
        // Only the icon and the ongoing flag come from the template; any other field set on it is
        // ignored. Title and text are used as given, without limitLength.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(notification.icon)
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
