/*
 * Keeps the process awake while a data-sync foreground notification is shown. onCreate makes sure
 * the low-importance notification channel exists and then enters the foreground, and every start
 * command repeats the foreground attempt. Only after a successful foreground start does holdAwake
 * take a partial CPU wake lock and, when one can be created, a high-performance Wi-Fi lock;
 * onDestroy releases both and removes the notification. A refused foreground start sets a flag
 * that makes every later attempt fail at once and stops the service.
 */
package com.jp.bootstrap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.jp.app.R;
import com.jp.bootstrap.internal.ChannelSetup;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.ForegroundServiceCompat;
import com.jp.bootstrap.internal.NotificationBuilder;
import com.jp.bootstrap.internal.ResultUtils;
import com.jp.bootstrap.internal.ServiceCompanion;

/**
 * Foreground service held while downloads run; it keeps a CPU wake lock and, where available, a
 * Wi-Fi lock for as long as it is in the foreground.
 */
public final class JpDataSyncKeepAliveService extends Service {
    private static final ServiceCompanion Companion = new ServiceCompanion();
    @Deprecated
    public static final String TAG = "JpBootstrap";
    @Deprecated
    public static final String CHANNEL_ID = "jp_media_downloads";
    @Deprecated
    public static final int NOTIFICATION_ID = 2201;

    /**
     * Created lazily in holdAwake and cleared in releaseAwake, so a later holdAwake builds a fresh
     * lock.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Never cleared once set, so all later start commands for this instance stop themselves
     * without retrying.
     */
    private boolean foregroundDenied;

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8+ the channel must exist before enterForeground posts a notification on it.
        ensureChannel();
        enterForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this start request could not enter foreground, stop it.
        if (!enterForeground()) stopSelfResult(startId);
        // Not sticky: if the process is killed, the system does not recreate the service, and it
        // stays stopped until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Locks are released before the notification is removed; stopForeground failures are
        // swallowed so super.onDestroy always runs.
        releaseAwake();
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started and stopped.
        return null;
    }

    private void ensureChannel() {
        // Notification channels exist only from Android 8 (API 26).
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        // An existing channel is left as it is, so its name, importance and user settings are not
        // overwritten on later starts.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        ChannelSetup.prepare();
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.jp_download_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.jp_download_channel_description));
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    private boolean enterForeground() {
        if (foregroundDenied) return false;
        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        Notification base = builder.notification;
        base.icon = android.R.drawable.stat_sys_download;
        builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.app_name));
        builder.contentText = NotificationBuilder.limitLength(getString(R.string.jp_download_keepalive_text));
        builder.contentIntent = contentPendingIntent();
        // The ongoing flag keeps the notification from being swiped away while the service runs.
        base.flags |= Notification.FLAG_ONGOING_EVENT;
        builder.silent = true;
        builder.category = "progress";
        builder.visibility = 1;
        Notification notification = builder.build();

        int serviceType = Build.VERSION.SDK_INT >= 29 ? 1 : 0; // ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC on Android 10+
        try {
            // API 34+ and API 29–33 go through separate helpers that pass the service type; older
            // versions use the untyped startForeground.
            if (Build.VERSION.SDK_INT >= 34) {
                ForegroundServiceCompat.startForegroundTyped(this, NOTIFICATION_ID, notification, serviceType);
            } else if (Build.VERSION.SDK_INT >= 29) {
                ForegroundServiceCompat.startForegroundTypedCompat(this, NOTIFICATION_ID, notification, serviceType);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            // Locks are taken only after the foreground start succeeded, so a refused start never
            // keeps the CPU or Wi-Fi awake.
            holdAwake();
            return true;
        } catch (RuntimeException starting) {
            // The foreground start was refused; remember it and stop the service.
            foregroundDenied = true;
            Log.w(TAG, "Download keep-alive foreground start refused", starting);
            stopSelf();
            return false;
        }
    }

    private void holdAwake() {
        // Reference counting is off, so repeated holdAwake calls from several start commands leave
        // a single hold that one release frees.
        PowerManager.WakeLock cpu = wakeLock;
        if (cpu == null) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            cpu = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jp:download-service");
            cpu.setReferenceCounted(false);
            wakeLock = cpu;
        }
        if (!cpu.isHeld()) cpu.acquire();

        WifiManager.WifiLock wifi = wifiLock;
        if (wifi == null) {
            // Holds either the created lock or a Failure wrapping the thrown error; a null
            // WifiManager, for example, ends up here as a NullPointerException.
            Object wifiAttempt;
            try {
                WifiManager created = (WifiManager) getSystemService(WIFI_SERVICE);
                WifiManager.WifiLock lock = created.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "jp:download-service-wifi");
                wifiAttempt = lock;
                lock.setReferenceCounted(false);
            } catch (Throwable error) {
                wifiAttempt = new Failure(error);
            }
            Throwable failure = ResultUtils.exceptionOf(wifiAttempt);
            if (failure != null) {
                // Wi-Fi stay-awake is optional; a failure is only logged.
                Log.w(TAG, "Wi-Fi stay-awake unavailable", failure);
            }
            // On failure the field stays null, so the next holdAwake tries to create the lock
            // again.
            wifiLock = (WifiManager.WifiLock) (wifiAttempt instanceof Failure ? null : wifiAttempt);
            wifi = wifiLock;
        }
        // Acquire errors are swallowed; the CPU lock is already held at this point.
        if (wifi != null && !wifi.isHeld()) {
            try {
                wifi.acquire();
            } catch (Throwable ignored) {
            }
        }
    }

    private void releaseAwake() {
        // Each lock is released in its own try, so a failure on one still lets the other be
        // released.
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable ignored) {
        }
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Throwable ignored) {
        }
        wakeLock = null;
        wifiLock = null;
    }

    private PendingIntent contentPendingIntent() {
        // Prefers the launcher intent, with flags that bring an existing task to the front instead
        // of starting a new copy.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Intent intent = launch == null ? null : launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (intent == null) {
            // Used when the package has no launcher activity; the container activity is addressed
            // by class name.
            intent = new Intent().setClassName(this, "com.jp.runtime.container.JpPluginContainerActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        // Request code 1 with FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes it on each
        // call; FLAG_IMMUTABLE is required when targeting Android 12+.
        return PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
