/*
 * Bridges a Media3 player's callbacks into six Compose state holders used by the player surface.
 * Only five callbacks act. Playing, buffering, play-intent and first-frame changes each forward
 * one value, and a playback error sets a fixed message and forces the controls visible. Every
 * other callback is an empty override. Each holder is handed to its own setter function, and
 * nothing is read back, so the only logic here is the buffering test.
 */
package com.jp.runtime.shell

import androidx.media3.common.AudioAttributes
import androidx.media3.common.Player.Commands as Commands
import androidx.media3.common.Player
import androidx.compose.runtime.MutableState
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player.Listener as PlayerListener
import androidx.media3.common.Player.PositionInfo as PositionInfo
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.VideoSize

/**
 * The six holders are owned by the caller; this listener only passes them to setters and never
 * restores any of them to an initial value.
 */
class PlayerSurfaceListener(
    private val isPlayingDelegate: MutableState<Boolean>,
    private val isBufferingDelegate: MutableState<Boolean>,
    private val intendsToPlayDelegate: MutableState<Boolean>,
    private val hadPlayDelegate: MutableState<Boolean>,
    private val playbackErrorDelegate: MutableState<String?>,
    private val controlsVisibleDelegate: MutableState<Boolean>
) : PlayerListener {
    /**
     * Left empty so each change is handled only by its dedicated callback below, never a second
     * time through the batched event set.
     */
    override fun onEvents(player: Player, events: Player.Events) {}
    override fun onIsLoadingChanged(isLoading: Boolean) {}

    @Deprecated("Deprecated in Java")
    override fun onLoadingChanged(isLoading: Boolean) {}
    override fun onAvailableCommandsChanged(availableCommands: Commands) {}
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
    override fun onTracksChanged(tracks: Tracks) {}
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        setIsPlaying(isPlayingDelegate, isPlaying)
    }

    /**
     * Media3's STATE_BUFFERING is 2, so buffering is true only in that state; for example, a
     * change to 2 and then to 3 gives true, then false.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        setIsBuffering(isBufferingDelegate, playbackState == 2)
    }

    /**
     * The reason is ignored and only the requested play flag is stored, so a pause from any source
     * clears it.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        setIntendsToPlay(intendsToPlayDelegate, playWhenReady)
    }

    /**
     * The exception's details are not used; the user always sees the same fixed message, and the
     * controls are forced visible so they can respond to it.
     */
    override fun onPlayerError(error: PlaybackException) {
        setPlaybackError(playbackErrorDelegate, "\u89c6\u9891\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
        setControlsVisible(controlsVisibleDelegate, true)
    }

    /**
     * Left empty, so when the error later clears to null, the message set by onPlayerError stays
     * as it was.
     */
    override fun onPlayerErrorChanged(error: PlaybackException?) {}

    @Deprecated("Deprecated in Java")
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

    /**
     * Set true on the first rendered frame and never set false by this listener, so it records
     * that video has appeared at least once.
     */
    override fun onRenderedFirstFrame() {
        setHadPlay(hadPlayDelegate, true)
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}

    @Deprecated("Deprecated in Java")
    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onPositionDiscontinuity(
        oldPosition: PositionInfo,
        newPosition: PositionInfo,
        reason: Int
    ) {}

    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
    override fun onAudioSessionIdChanged(audioSessionId: Int) {}
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}
    override fun onVolumeChanged(volume: Float) {}
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}
    override fun onSurfaceSizeChanged(width: Int, height: Int) {}
    override fun onVideoSizeChanged(videoSize: VideoSize) {}
    override fun onCues(cues: CueGroup) {}

    @Deprecated("Deprecated in Java")
    override fun onCues(cues: kotlin.collections.List<Cue>) {}

    override fun onMetadata(metadata: Metadata) {}
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}
}
