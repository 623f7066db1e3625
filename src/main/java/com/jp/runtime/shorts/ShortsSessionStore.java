/*
 * Stores the shorts resume point in the jp_shorts_session preferences: work id, episode key,
 * playback position in milliseconds and the muted flag. selectWork records the chosen work and
 * drops the episode and position when the work changes, and save writes all four values at once.
 * resumePositionMs uses the saved position only when both work id and episode key match, and
 * otherwise falls back to the playback's resume seconds.
 */
package com.jp.runtime.shorts;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Objects;

/**
 * 短剧专用断点记录：恢复的是“第几集、第几秒、是否静音”。
 */
final class ShortsSessionStore {

    private static final Companion Companion = new Companion(null);

    private final SharedPreferences preferences;

    @Deprecated
    public static final String KEY_EPISODE_KEY = "episode_key";

    @Deprecated
    public static final String KEY_MUTED = "muted";

    @Deprecated
    public static final String KEY_POSITION_MS = "position_ms";

    @Deprecated
    public static final String KEY_WORK_ID = "work_id";

    public ShortsSessionStore(Context context) {
        this.preferences = context.getSharedPreferences("jp_shorts_session", 0);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public final boolean getMuted() {
        return this.preferences.getBoolean("muted", false);
    }

    /**
     * 未记录或非正数时返回 null。
     */
    public final Long getWorkId() {
        Long workId = Long.valueOf(this.preferences.getLong("work_id", 0));
        // The stored default is 0, so a work that was never recorded reads as null, the same as a
        // zero or negative id.
        if (workId.longValue() > 0) {
            return workId;
        }
        return null;
    }

    /**
     * 同一作品同一集时恢复已保存的毫秒位置，否则使用回放数据给出的秒数；负值按 0 处理。
     */
    public final long resumePositionMs(long workId, ShortPlayback fallback) {
        // A mismatch in either work id or episode key uses the fallback, for example resumeSeconds
        // 12 gives 12000 ms and -5 gives 0.
        if (this.preferences.getLong("work_id", 0) != workId ||
                !Objects.equals(this.preferences.getString(KEY_EPISODE_KEY, null), fallback.getEpisodeKey())) {
            long resumeSeconds = fallback.getResumeSeconds();
            return (resumeSeconds >= 0 ? resumeSeconds : 0) * 1000;
        }
        // If the work and episode match but no position was stored, the fallback seconds times
        // 1000 is used, and a negative result is clamped to 0.
        long positionMs = this.preferences.getLong(KEY_POSITION_MS, fallback.getResumeSeconds() * 1000);
        return positionMs < 0 ? 0 : positionMs;
    }

    public final void save(long workId, String episodeKey, long positionMs, boolean muted) {
        this.preferences.edit()
                .putLong("work_id", workId)
                .putString(KEY_EPISODE_KEY, episodeKey)
                .putLong(KEY_POSITION_MS, positionMs < 0 ? 0 : positionMs)
                .putBoolean("muted", muted).apply();
    }

    /**
     * 切换到其他作品时清除旧的剧集与进度。
     */
    public final void selectWork(long workId, boolean muted) {
        SharedPreferences.Editor editor = this.preferences.edit().putLong(KEY_WORK_ID, workId).putBoolean(KEY_MUTED, muted);
        // This reads the old work id, because the editor's changes are not visible until apply, so
        // stored 7 then selectWork(9) removes the episode and position, while selectWork(7) keeps
        // them.
        if (preferences.getLong(KEY_WORK_ID, 0) !=
                workId) {
            editor.remove(KEY_EPISODE_KEY).remove(KEY_POSITION_MS);
        }
        editor.apply();
    }

    public final void updateMuted(boolean muted) {
        this.preferences.edit().putBoolean(KEY_MUTED, muted).apply();
    }
}
