/*
 * Film enhancement for one player's video. The user's request is kept in the shell's settings
 * under the enhancement key; the video format decides whether it is available (protected, HDR and
 * wide-gamut video are blocked, see filmEnhancementBlock). The paint callback gets the effective
 * state whenever it changes, and the ratio callback each new display aspect ratio.
 */
package com.jp.runtime.shell

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.jp.runtime.download.JpOfflinePlaybackKt.offlineVideoAspectRatio

internal class FilmEnhancementSession(
    context: Context,
    private val onEnabled: (Boolean) -> Unit,
    private val onAspectRatio: (Float?) -> Unit,
) : Player.Listener {
    private val prefs = context.applicationContext.getSharedPreferences("jp_film_enhancement", Context.MODE_PRIVATE)
    private var player: ExoPlayer? = null
    private var requested = prefs.getBoolean(FilmEnhancementSettingKt.FILM_ENHANCEMENT_KEY, false)
    private var available = false

    val setting: FilmEnhancementSetting
        get() = FilmEnhancementSetting(requested, available) { enabled ->
            requested = enabled
            prefs.edit().putBoolean(FilmEnhancementSettingKt.FILM_ENHANCEMENT_KEY, enabled).apply()
            onEnabled(requested && available)
        }

    fun attach(player: ExoPlayer) {
        this.player = player
        player.addListener(this)
        onTracksChanged(player.currentTracks)
    }

    fun detach() {
        player?.removeListener(this)
        player = null
        onEnabled(false)
    }

    override fun onTracksChanged(tracks: Tracks) {
        val format = tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }?.let { group ->
            (0 until group.length).firstOrNull { group.isTrackSelected(it) }?.let { group.getTrackFormat(it) }
        }
        available = format != null && FilmEnhancementSettingKt.filmEnhancementBlock(
            format.drmInitData != null,
            ColorInfo.isTransferHdr(format.colorInfo),
            format.colorInfo?.colorSpace == C.COLOR_SPACE_BT2020,
        ) == null
        onEnabled(requested && available)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        onAspectRatio(offlineVideoAspectRatio(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio).takeIf { it > 0f })
    }
}
