/*
 * The library's download service over the process's one download manager. Started in the
 * foreground by the download admin while downloads are queued or running, it shows their progress
 * on the downloads channel and stops itself once the manager is idle.
 */
package com.jp.bootstrap;

import android.app.Notification;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;

import com.jp.app.R;
import com.jp.runtime.download.JpDownloadRuntime;

import java.util.List;

public final class JpDownloadService extends DownloadService {
    private static final int NOTIFICATION_ID = 2202;

    public JpDownloadService() {
        super(NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, JpDataSyncKeepAliveService.CHANNEL_ID,
                R.string.jp_download_channel_name, R.string.jp_download_channel_description);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return JpDownloadRuntime.INSTANCE.components(this).manager;
    }

    /** No scheduler: downloads waiting for the network resume when the app runs again. */
    @Override
    protected Scheduler getScheduler() {
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        return new DownloadNotificationHelper(this, JpDataSyncKeepAliveService.CHANNEL_ID)
                .buildProgressNotification(this, android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements);
    }
}
