/*
 * Adapts the shared OfflinePlaybackBridge to the PlayerGestureAdapter interface: every playback
 * call is delegated to the singleton, so all instances drive the same host playback. The session
 * key is the only per-instance state. play maps to the bridge's resume, not to its play, which
 * needs a context, a surface and a url.
 */
package com.jp.runtime.shell;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class OfflinePlayerGestureAdapter implements PlayerGestureAdapter {
    public static final int $stable = 8;
    private final Object sessionKey;

    public OfflinePlayerGestureAdapter(Object sessionKey) {
        this.sessionKey = sessionKey;
    }

    public OfflinePlayerGestureAdapter() {
        this(null, 1, null);
    }

    /**
     * Default-argument constructor: when bit 0 of i is set, obj is ignored and a fresh Object
     * becomes the key. That is how the no-arg constructor gives each adapter its own
     * identity-based key.
     */
    public OfflinePlayerGestureAdapter(Object obj, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? new Object() : obj);
    }

    @Override
    public long currentPositionMs() {
        return OfflinePlaybackBridge.INSTANCE.positionMs();
    }

    @Override
    public long durationMs() {
        return OfflinePlaybackBridge.INSTANCE.durationMs();
    }

    @Override
    public Object getSessionKey() {
        return this.sessionKey;
    }

    @Override
    public boolean isPlaying() {
        return OfflinePlaybackBridge.INSTANCE.isPlaying();
    }

    @Override
    public void pause() {
        OfflinePlaybackBridge.INSTANCE.pause();
    }

    /**
     * Resumes the current offline item through the bridge; it cannot start new media.
     */
    @Override
    public void play() {
        OfflinePlaybackBridge.INSTANCE.resume();
    }

    @Override
    public float playbackSpeed() {
        return OfflinePlaybackBridge.INSTANCE.playbackSpeed();
    }

    @Override
    public void seekTo(long positionMs) {
        OfflinePlaybackBridge.INSTANCE.seekTo(positionMs);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        OfflinePlaybackBridge.INSTANCE.setPlaybackSpeed(speed);
    }
}
