/*
 * The playback controls that player gestures drive, plus a session key that identifies the player
 * session.
 */
package com.jp.runtime.shell;

public interface PlayerGestureAdapter {
    long currentPositionMs();

    long durationMs();

    Object getSessionKey();

    boolean isPlaying();

    void pause();

    void play();

    float playbackSpeed();

    void seekTo(long positionMs);

    void setPlaybackSpeed(float speed);
}
