/*
 * Turns one slot's player events into controller updates. The front check runs by identity on
 * every event, because show() can swap the slots without re-registering listeners. Size and
 * first-frame events update the slot's own fields before rerunning layout, while position,
 * timeline and playing events refresh the fullscreen label and the state sent to the page.
 */
package com.jp.runtime.shell

import androidx.media3.common.AudioAttributes
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize

/**
 * Each player slot has its own listener. Events from the front slot drive controller state. Other
 * slots mostly update their own flags and stay paused.
 */
internal class SlotListener(
        private val slot: EmbeddedShortPlayerController.PlayerSlot,
        private val controller: EmbeddedShortPlayerController
    ) : Player.Listener {
        override fun onRenderedFirstFrame() {
            slot.firstFrame = true
            // A slot not in front stays paused once it renders. During a fullscreen drag the drag
            // layout is reapplied so the neighbour appears as soon as it has a frame.
            if (slot !== controller.frontSlot) {
                slot.player.playWhenReady = false
                if (controller.fullscreen && controller.fsDragDirection != 0) controller.applyFsDragLayout()
            } else {
                // The controller flag also requires a loaded url and no error, and applySlotLayout
                // then shows or hides the front view from it.
                controller.firstFrame = controller.isSlotDisplayReady(slot)
                controller.applySlotLayout(controller.host.height.coerceAtLeast(1))
            }
            controller.dispatchState()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (slot !== controller.frontSlot) return
            // updateFsProgressLabels only reposts its tick while playing, so each change in
            // playing starts or stops the ticking.
            if (controller.fullscreen && controller.fullscreenChromeVisible) controller.updateFsProgressLabels()
            controller.dispatchState()
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (slot !== controller.frontSlot) {
                // Slots that are not in front stay paused once ready
                if (state == Player.STATE_READY) slot.player.playWhenReady = false
                // State changes on slots not in front are still reported to the page.
                controller.dispatchState()
                return
            }
            // The first ENDED clears shouldPlay so updatePlayback cannot restart the item, and
            // sends the ended event. A repeated ENDED falls through to an ordinary state event.
            if (state == Player.STATE_ENDED && !controller.endedDispatched) {
                controller.shouldPlay = false
                controller.endedDispatched = true
                controller.dispatchState(ended = true)
                return
            }
            // Any other state re-arms the ended event.
            if (state != Player.STATE_ENDED) controller.endedDispatched = false
            // The duration may now be known, so a seek ratio stored earlier is retried.
            controller.applyPendingSeekRatio()
            if (slot === controller.frontSlot && controller.fullscreen && controller.fullscreenChromeVisible) {
                controller.updateFsProgressLabels()
            }
            controller.dispatchState()
        }

        override fun onPlayerError(error: PlaybackException) {
            if (slot === controller.frontSlot) {
                // Only front errors set error, which adds the player's error code name to the
                // event.
                controller.dispatchState(error = true)
            } else {
                // Clearing firstFrame makes the slot count as not ready, and its player error
                // makes the next load() reload it.
                slot.firstFrame = false
                slot.player.playWhenReady = false
                controller.dispatchState(slotError = true)
            }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            if (slot !== controller.frontSlot) return
            // A new timeline can carry the duration a pending seek ratio is waiting for.
            controller.applyPendingSeekRatio()
            if (controller.fullscreen && controller.fullscreenChromeVisible) controller.updateFsProgressLabels()
            controller.dispatchState()
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            if (slot !== controller.frontSlot) return
            if (controller.fullscreen && controller.fullscreenChromeVisible) controller.updateFsProgressLabels()
            controller.dispatchState()
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val width = videoSize.width
            val height = videoSize.height
            // Non-positive sizes are ignored, so the last known dimensions remain.
            if (width <= 0 || height <= 0) return
            val pixelRatio = videoSize.pixelWidthHeightRatio
            slot.videoWidth = width
            slot.videoHeight = height
            slot.pixelWidthHeightRatio = if (pixelRatio.isFinite() && pixelRatio > 0f) {
                pixelRatio
            } else {
                1f
            }
            slot.orientation = shortVideoOrientation(
                width,
                height,
                slot.pixelWidthHeightRatio
            )
            controller.updateVideoTransform(slot)
            // Layout is rerun for both slots whichever slot reported the size. Only the front
            // slot's change goes to the page.
            controller.applySlotLayout(controller.host.height.coerceAtLeast(1))
            if (slot === controller.frontSlot) controller.dispatchState()
        }

        /**
         * The remaining callbacks do nothing.
         */
        override fun onAudioAttributesChanged(attributes: AudioAttributes) = Unit

        override fun onAudioSessionIdChanged(audioSessionId: Int) = Unit

        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) = Unit

        override fun onCues(cueGroup: CueGroup) = Unit

        @Deprecated("")
        override fun onCues(list: List<Cue>) = Unit

        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) = Unit

        override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) = Unit

        override fun onEvents(player: Player, events: Player.Events) = Unit

        override fun onIsLoadingChanged(isLoading: Boolean) = Unit

        @Deprecated("")
        override fun onLoadingChanged(isLoading: Boolean) = Unit

        override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) = Unit

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = Unit

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) = Unit

        override fun onMetadata(metadata: Metadata) = Unit

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = Unit

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) = Unit

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) = Unit

        override fun onPlayerErrorChanged(error: PlaybackException?) = Unit

        @Deprecated("")
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = Unit

        override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) = Unit

        override fun onRepeatModeChanged(repeatMode: Int) = Unit

        override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) = Unit

        override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) = Unit

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = Unit

        override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) = Unit

        override fun onSurfaceSizeChanged(width: Int, height: Int) = Unit

        override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) = Unit

        override fun onTracksChanged(tracks: Tracks) = Unit

        override fun onVolumeChanged(volume: Float) = Unit

        @Deprecated("")
        override fun onPositionDiscontinuity(reason: Int) = Unit
    }
