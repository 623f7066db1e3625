/*
 * Mirrors three Media3 player events into Compose state so the UI recomposes when they change:
 * isPlaying goes to playing, the playback state constant goes to playbackState, and the speed from
 * the playback parameters goes to playbackSpeed. Every other callback is overridden to do nothing.
 * The listener keeps no reference to a player and updates state only after it has been registered
 * with addListener. PlayerListenerDisposable can remove it again.
 */
package com.jp.runtime.shell

import androidx.media3.common.AudioAttributes
import androidx.compose.runtime.MutableState
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaMetadata
import androidx.compose.runtime.MutableIntState
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player.Listener as PlayerListener
import androidx.media3.common.Player.PositionInfo as PositionInfo
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.Player.Commands as Commands
import androidx.media3.common.Player

/**
 * The caller supplies the three state holders, and until the first matching event fires they keep
 * whatever initial values the caller gave them.
 */
class JpPlayerControlsListener(
    private val playing: MutableState<Boolean>,
    private val playbackState: MutableIntState,
    private val playbackSpeed: MutableState<Float>,
) : PlayerListener {
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) = Unit
    override fun onAudioSessionIdChanged(audioSessionId: Int) = Unit
    override fun onAvailableCommandsChanged(availableCommands: Commands) = Unit
    @Deprecated("")
    override fun onCues(cues: List<Cue>) = Unit
    override fun onCues(cues: CueGroup) = Unit
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) = Unit
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) = Unit
    override fun onEvents(player: Player, events: Player.Events) = Unit
    override fun onIsLoadingChanged(isLoading: Boolean) = Unit
    /**
     * isPlaying is true only while the player is ready, playWhenReady is set and playback is not
     * suppressed, so playing turns false during buffering even when play was requested.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }
    @Deprecated("")
    override fun onLoadingChanged(isLoading: Boolean) = Unit
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) = Unit
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = Unit
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) = Unit
    override fun onMetadata(metadata: Metadata) = Unit
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = Unit
    /**
     * Only the speed factor is kept, and any pitch change in the same parameters is ignored.
     */
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        playbackSpeed.value = playbackParameters.speed
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        // The raw Player.STATE_* constant is stored unchanged, and "this." is needed because the
        // parameter shadows the property of the same name.
        this.playbackState.intValue = playbackState
    }
    override fun onPlaybackSuppressionReasonChanged(reason: Int) = Unit
    /**
     * Errors are not mirrored here, but after an error the player moves to STATE_IDLE, and that
     * change does reach playbackState.
     */
    override fun onPlayerError(error: PlaybackException) = Unit
    override fun onPlayerErrorChanged(error: PlaybackException?) = Unit
    @Deprecated("")
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = Unit
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) = Unit
    @Deprecated("")
    override fun onPositionDiscontinuity(reason: Int) = Unit
    override fun onPositionDiscontinuity(
        oldPosition: PositionInfo,
        newPosition: PositionInfo,
        reason: Int,
    ) = Unit
    override fun onRenderedFirstFrame() = Unit
    override fun onRepeatModeChanged(repeatMode: Int) = Unit
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) = Unit
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) = Unit
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = Unit
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) = Unit
    override fun onSurfaceSizeChanged(width: Int, height: Int) = Unit
    override fun onTimelineChanged(timeline: Timeline, reason: Int) = Unit
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) = Unit
    override fun onTracksChanged(tracks: Tracks) = Unit
    override fun onVideoSizeChanged(videoSize: VideoSize) = Unit
    override fun onVolumeChanged(volume: Float) = Unit
}
