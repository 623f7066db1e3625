package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.ComposeExoPlayer;
import com.jp.runtime.shell.internal.ExoPlayerImpl;

/** {@link ComposeExoPlayer} 适配为 [PlayerGestureAdapter]（手势 seek / 倍速）。 */
final class Media3PlayerGestureAdapter implements PlayerGestureAdapter {
   private final ComposeExoPlayer player;

    public Media3PlayerGestureAdapter(ComposeExoPlayer player) {
      // Fails fast on a null player, so every later call can assume one.
      player.getClass();

      this.player = player;
   }

   @Override
   public Object getSessionKey() {
      // The player instance is the session key, so adapters over the same player report the same
      // key.
      return this.player;
   }

    @Override
    public long currentPositionMs() {
        // Negative positions are reported as 0.
        long v = ((ExoPlayerImpl) player).getCurrentPosition();
        return v < 0 ? 0L : v;
    }

    @Override
    public boolean isPlaying() {
        return ((ExoPlayerImpl) player).isPlaying();
    }

    @Override
    public long durationMs() {
        // Media3 reports an unset duration as a negative value; it comes back as 0 here.
        long v = ((ExoPlayerImpl) player).getDuration();
        return v < 0 ? 0L : v;
    }

    /**
     * Negative seek targets are clamped to 0.
     */
    @Override
    public void seekTo(long positionMs) {
        ((ExoPlayerImpl) player).seekTo(positionMs < 0 ? 0L : positionMs);
    }

    /**
     * Only sets playWhenReady; actual playback still depends on the player's state.
     */
    @Override
    public void play() {
        ((ExoPlayerImpl) player).setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        ((ExoPlayerImpl) player).setPlayWhenReady(false);
    }

    @Override
    public float playbackSpeed() {
        return ((ExoPlayerImpl) player).getPlaybackParameters().speed;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        ((ExoPlayerImpl) player).setPlaybackSpeed(speed);
    }
}
