/*
 * Moves an Activity into landscape for fullscreen playback and restores its previous orientation
 * afterwards, but only on devices where PlayerChromePolicyKt asks for landscape. The orientation
 * is decided from the SDK level and a smallest-width value that, on API 30 and later, also takes
 * the maximum window bounds into account. The checkpoint map is shared state between entering and
 * leaving fullscreen for each activity.
 */
package com.jp.runtime.shell;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;

import java.util.Map;
import java.util.WeakHashMap;

public final class FullscreenWindowKt {
    /**
     * Weak keys mean an activity that is dropped without leaving fullscreen does not keep its
     * checkpoint reachable.
     */
    private static final WeakHashMap<Activity, PlaybackOrientationCheckpoint> playbackOrientations = new WeakHashMap<>();

    public static final void applyPlaybackFullscreenOrientation(Activity activity, boolean z) {
        activity.getClass();
        // When landscape is not requested, any checkpoint is dropped, and a locked orientation is
        // reset to -1 (SCREEN_ORIENTATION_UNSPECIFIED).
        if (!requestsLandscapeForFullscreen(activity)) {
            playbackOrientations.remove(activity);
            if (isLockedPlaybackOrientation(activity.getRequestedOrientation())) {
                activity.setRequestedOrientation(-1);
                return;
            }
            return;
        }
        if (z) {
            Map<Activity, PlaybackOrientationCheckpoint> map = playbackOrientations;
            PlaybackOrientationCheckpoint playbackOrientationCheckpoint = map.get(activity);
            if (playbackOrientationCheckpoint == null) {
                playbackOrientationCheckpoint = new PlaybackOrientationCheckpoint();
                map.put(activity, playbackOrientationCheckpoint);
            }
            // The current request is recorded before it is overwritten with 6
            // (SCREEN_ORIENTATION_SENSOR_LANDSCAPE).
            playbackOrientationCheckpoint.enter(activity.getRequestedOrientation());
            activity.setRequestedOrientation(6);
            return;
        }
        // Leaving fullscreen restores the orientation only if a checkpoint exists and its exit
        // returns a value.
        PlaybackOrientationCheckpoint playbackOrientationCheckpointRemove = playbackOrientations.remove(activity);
        if (playbackOrientationCheckpointRemove != null) {
            Number numberExit = playbackOrientationCheckpointRemove.exit();
            if (numberExit != null) {
                activity.setRequestedOrientation(numberExit.intValue());
            }
        }
    }

    public static final boolean isLockedPlaybackOrientation(int i) {
        // Only the listed requested-orientation values count as locked; -1 and any other value do
        // not.
        return i == 0 || i == 1 || i == 6 || i == 7 || i == 8 || i == 9 || i == 11 || i == 12;
    }

    public static final int playbackSmallestScreenWidthDp(Activity activity) {
        activity.getClass();
        int i = activity.getResources().getConfiguration().smallestScreenWidthDp;
        if (Build.VERSION.SDK_INT < 30) {
            return i;
        }
        Rect rectBounds = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
        rectBounds.getClass();
        float f = activity.getResources().getDisplayMetrics().density;
        // On API 30+ the result is the shorter side of the max window bounds in dp, never below
        // the configuration value. For example, 1080x2400 px at density 2.75 gives 392, and with a
        // configured 411 the result stays 411.
        return (f <= 0.0f || rectBounds.width() <= 0 || rectBounds.height() <= 0) ? i : Math.max(i, (int) (Math.min(rectBounds.width(), rectBounds.height()) / f));
    }

    public static final boolean requestsLandscapeForFullscreen(Activity activity) {
        activity.getClass();
        return PlayerChromePolicyKt.shouldRequestLandscapeForFullscreen(Build.VERSION.SDK_INT, playbackSmallestScreenWidthDp(activity));
    }
}
