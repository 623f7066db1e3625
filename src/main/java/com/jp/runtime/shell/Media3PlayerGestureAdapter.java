/*
 * Exposes a Media3 player to the gesture layer by casting it to ExoPlayer for each call and
 * clamping values. Negative positions, durations and seek targets become 0, so callers never see
 * or send a negative time. Play and pause only change playWhenReady, leaving buffering and state
 * to the player.
 */
package com.jp.runtime.shell;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/** {@link Player} 适配为 [PlayerGestureAdapter]（手势 seek / 倍速）。 */
final class Media3PlayerGestureAdapter implements PlayerGestureAdapter {
   private final Player player;

    public Media3PlayerGestureAdapter(Player player) {
      player.getClass();

      this.player = player;
   }

   @Override
   public Object getSessionKey() {
      // The player itself serves as the key, so two adapters over the same player yield equal
      // keys.
      return this.player;
   }

    @Override
    public long currentPositionMs() {
        long v = ((ExoPlayer) player).getCurrentPosition();
        // A negative value, e.g. an unset duration, is reported as 0.
        return v < 0 ? 0L : v;
    }

    @Override
    public boolean isPlaying() {
        return ((ExoPlayer) player).isPlaying();
    }

    @Override
    public long durationMs() {
        long v = ((ExoPlayer) player).getDuration();
        return v < 0 ? 0L : v;
    }

    /**
     * Negative targets such as -3000 seek to 0.
     */
    @Override
    public void seekTo(long positionMs) {
        ((ExoPlayer) player).seekTo(positionMs < 0 ? 0L : positionMs);
    }

    @Override
    public void play() {
        ((ExoPlayer) player).setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        ((ExoPlayer) player).setPlayWhenReady(false);
    }

    @Override
    public float playbackSpeed() {
        // Reads the speed from the current playback parameters, e.g. 1.0 at normal rate.
        return ((ExoPlayer) player).getPlaybackParameters().speed;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        ((ExoPlayer) player).setPlaybackSpeed(speed);
    }
}
