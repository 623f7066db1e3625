/*
 * Mirrors player callbacks into the controller's compose fields, so UI code reads playback state
 * without querying the player; the event and loading callbacks do nothing.
 */
package com.jp.runtime.shell

import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player.Listener as PlayerListener

/** Player listener that forwards playback changes to the controller's compose state. */
class ComposePlayerListener(
  private val controller: EmbeddedFilmPlayerController,
) : PlayerListener {
  override fun onEvents(player: Player, events: Player.Events) {}

  override fun onIsPlayingChanged(isPlaying: Boolean) {
    controller.composeIsPlaying = isPlaying
  }

  /**
   * The progress loop also overwrites this field every 500 ms.
   */
  override fun onPlaybackStateChanged(playbackState: Int) {
    controller.composePlaybackState = playbackState
  }

  override fun onPlayWhenReadyChanged(
    playWhenReady: Boolean,
    reason: Int,
  ) {
    controller.composePlayWhenReady = playWhenReady
  }

  override fun onPlayerError(playerError: PlaybackException) {
    // An error sets the error flag and forces the controls visible; nothing in this listener
    // resets either.
    controller.composePlaybackError = true
    controller.controlsVisible = true
  }

  override fun onIsLoadingChanged(isLoading: Boolean) {}
}
