/*
 * Keeps the app in the foreground as a media-playback service. onCreate registers the notification
 * channel and an active MediaSession that shows the app name in a paused state. onStartCommand
 * builds a silent, ongoing notification and passes it to startForeground, and onDestroy leaves the
 * foreground and releases the session. The mediaSession field is the only state these callbacks
 * share: it is set in onCreate and cleared in onDestroy. Android calls onCreate before
 * onStartCommand, so the channel already exists when the notification is posted into it on API 26
 * and later.
 */
package com.jp.bootstrap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.jp.app.R;
import com.jp.bootstrap.internal.BuilderExtensionHelper;
import com.jp.bootstrap.internal.ChannelSupport;
import com.jp.bootstrap.internal.ErrorLogger;
import com.jp.bootstrap.internal.ForegroundServiceHelper;
import com.jp.bootstrap.internal.KeepAliveCompanion;
import com.jp.bootstrap.internal.NotificationCompatHelper;
import com.jp.bootstrap.internal.OreoNotificationHelper;
import com.jp.bootstrap.internal.PersonList;

import java.util.ArrayList;
import java.util.Iterator;

public final class PluginPlaybackKeepAliveService extends Service {
    /**
     * The same string serves as the channel id created by ensureChannel and the channel the API
     * 26+ builder posts into.
     */
    @Deprecated
    public static final String CHANNEL_ID = "jp-playback-keep-alive";
    /**
     * Every startForeground path passes this id, so starting the service again replaces the one
     * notification instead of adding a second.
     */
    @Deprecated
    public static final int NOTIFICATION_ID = 2202;
    @Deprecated
    public static final String SESSION_TAG = "jp-playback-keep-alive";

    private static final KeepAliveCompanion Companion = new KeepAliveCompanion();
    
    /**
     * Null before onCreate assigns it and after onDestroy releases it.
     */
    private MediaSession mediaSession;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any notification is built, so on API 26+ the channel exists when
        // onStartCommand posts into it.
        ensureChannel();

        var session = new MediaSession(this, SESSION_TAG);
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, getString(R.string.app_name))
                .build();
        session.setMetadata(metadata);
        // The session advertises the app as a media source in a paused state, with an unknown
        // position and a speed of 0.
        PlaybackState state = new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f)
                .build();
        session.setPlaybackState(state);
        // An active session is visible to the system's media controls; onDestroy deactivates it
        // before releasing it.
        session.setActive(true);
        mediaSession = session;
    }

    @Override
    public void onDestroy() {
        // API 24+ goes through a helper; older releases use stopForeground(true), which also
        // removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompatHelper.stopForegroundCompat(this);
        } else {
            stopForeground(true);
        }
        // The check covers an onDestroy call that comes before onCreate has assigned the session.
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;
        super.onDestroy();
    }

    // Builds the ongoing playback notification and promotes the service to the foreground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        var actions = new ArrayList<Notification.Action>();
        var persons = new ArrayList<Object>();
        var invisibleActions = new ArrayList<Notification.Action>();
        // This blank Notification only supplies starting values (when, icon, flags, defaults),
        // which the builder reads back below.
        var notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        var people = new ArrayList<String>();
        notification.icon = android.R.drawable.ic_media_play;

        // Title and text are capped at 5120 characters.
        String title = getString(R.string.app_name);
        CharSequence contentTitle = title;
        // For example, a 6000-character title becomes subSequence(0, 5120), its first 5120
        // characters; shorter strings pass through unchanged.
        if (contentTitle != null && title.length() > 5120) {
            contentTitle = title.subSequence(0, 5120);
        }
        String text = getString(R.string.jp_playback_keep_alive_text);
        CharSequence contentText = text;
        if (contentText != null && text.length() > 5120) {
            contentText = text.subSequence(0, 5120);
        }

        PendingIntent contentIntent = contentPendingIntent();
        // The flag is set on the blank notification so that setOngoing below reads it back as
        // true.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        Bundle notificationExtras = new Bundle();
        int sdk = Build.VERSION.SDK_INT;
        Notification.Builder builder;
        // On API 26+ the builder is bound to CHANNEL_ID, so the notification takes the channel's
        // low importance.
        if (sdk >= Build.VERSION_CODES.O) {
            builder = OreoNotificationHelper.createBuilder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Most values copied here are the blank notification's nulls and zeros; the ones that
        // shape the result are the time, the play icon, ongoing, title, text and the tap intent.
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0).setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(0);

        Iterator<Notification.Action> actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            ErrorLogger.logUnsupported();
            return 0;
        }

        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        // The transport category and public visibility let the notification show in full on the
        // lock screen, matching the channel's lockscreen visibility.
        builder.setCategory(Notification.CATEGORY_TRANSPORT);
        builder.setColor(0);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);

        if (sdk < 28) {
            ArrayList<String> personUris = new ArrayList<>(persons.size());
            Iterator<Object> personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                ErrorLogger.logUnsupported();
                return 0;
            }
            PersonList mergedPeople = new PersonList(people.size() + personUris.size());
            mergedPeople.addAll(personUris);
            mergedPeople.addAll(people);
            people = new ArrayList<>(mergedPeople);
        }
        if (!people.isEmpty()) {
            int count = people.size();
            int index = 0;
            while (index < count) {
                String person = people.get(index);
                index++;
                builder.addPerson(person);
            }
        }

        Bundle builderExtras;
        if (invisibleActions.size() > 0) {
            builderExtras = new Bundle();
            Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleActionsBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                Integer.toString(0);
                if (invisibleActions.get(0) == null) {
                    new Bundle();
                    throw null;
                }
                ErrorLogger.logUnsupported();
                return 0;
            }
            carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            notificationExtras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            builderExtras = null;
        }

        if (sdk >= 24) {
            builder.setExtras(builderExtras);
            NotificationCompatHelper.configure(builder);
        }
        // CHANNEL_ID is a non-empty constant, so on API 26+ this block always clears sound,
        // defaults, lights and vibration on the builder.
        if (sdk >= 26) {
            OreoNotificationHelper.applyDefaults(builder);
            OreoNotificationHelper.applyCategory(builder);
            OreoNotificationHelper.applyColor(builder);
            OreoNotificationHelper.applyTimeout(builder);
            OreoNotificationHelper.setGroupAlertBehavior(builder, 0);
            if (!TextUtils.isEmpty(CHANNEL_ID)) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdk >= 28) {
            Iterator<Object> personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                ErrorLogger.logUnsupported();
                return 0;
            }
        }
        if (sdk >= 29) {
            ForegroundServiceHelper.configureBuilder(builder);
            ForegroundServiceHelper.configureCompat(builder);
        }
        if (sdk >= 36) {
            BuilderExtensionHelper.apply(builder);
        }

        // Keep the notification silent.
        builder.setVibrate(null);
        builder.setSound(null);
        // The compound assignment clears DEFAULT_SOUND and DEFAULT_VIBRATE in the blank
        // notification's field and passes the result, so any other default bits are kept.
        builder.setDefaults(notification.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        if (sdk >= 26) {
            // isEmpty(null) is true, so on API 26+ the notification always goes into the "silent"
            // group before its group alert behavior is set.
            if (TextUtils.isEmpty(null)) {
                builder.setGroup("silent");
            }
            OreoNotificationHelper.setGroupAlertBehavior(builder, 1);
        }

        Notification built;
        // API 26+ builds directly. On lower levels, a grouped notification that is not a group
        // summary has its sound, vibration and matching defaults cleared after build.
        if (sdk >= 26) {
            built = builder.build();
        } else if (sdk >= 24) {
            built = builder.build();
            if (built.getGroup() != null && (built.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                built.sound = null;
                built.vibrate = null;
                built.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }
        } else {
            // Below API 24 the notification-level extras are set on the builder instead of the
            // builder extras used from API 24.
            builder.setExtras(notificationExtras);
            built = builder.build();
            if (built.getGroup() != null && (built.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                built.sound = null;
                built.vibrate = null;
                built.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }
        }

        // The media-playback type only reaches the typed API 29+ helpers; below 29 the value stays
        // 0 and the two-argument startForeground is called instead.
        int serviceType;
        if (sdk >= 29) {
            serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        } else {
            serviceType = 0;
        }
        // Each branch returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        if (sdk >= 34) {
            ForegroundServiceHelper.startForegroundWithType(this, NOTIFICATION_ID, built, serviceType);
            return Service.START_NOT_STICKY;
        }
        if (sdk >= 29) {
            ForegroundServiceHelper.startForegroundLegacy(this, NOTIFICATION_ID, built, serviceType);
            return Service.START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, built);
        return Service.START_NOT_STICKY;
    }

    /**
     * Builds the tap action from the package's launcher intent, which is brought to the front and
     * reset if needed. If there is none, it falls back to the named container activity. A fixed
     * request code of 0 with FLAG_UPDATE_CURRENT means each call updates the same PendingIntent,
     * and FLAG_IMMUTABLE keeps other apps from changing the intent.
     */
    private PendingIntent contentPendingIntent() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            launch = new Intent()
                    .setClassName(this, "com.jp.runtime.container.JpPluginContainerActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        return PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates the channel at most once. It returns early below API 26, when no NotificationManager
     * is available, or when a channel with this id already exists, so an existing channel is left
     * as it is.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr == null) return;
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return;
        ChannelSupport.prepareChannel();
        CharSequence name = getString(R.string.jp_playback_keep_alive_channel_name);
        // IMPORTANCE_LOW shows the notification without sound, which matches the silent builder
        // settings.
        var channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.jp_playback_keep_alive_channel_description));
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mgr.createNotificationChannel(channel);
    }
}
