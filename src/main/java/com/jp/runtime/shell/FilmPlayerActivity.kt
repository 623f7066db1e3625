package com.jp.runtime.shell

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale

/** "mm:ss", or "h:mm:ss" from one hour on; a negative time shows as 00:00. */
internal fun formatPlayerClock(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1_000L
    val hours = totalSeconds / 3_600L
    val minutes = totalSeconds % 3_600L / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

/** The side insets (cutout and system bars) that player chrome keeps clear of. */
@Composable
internal fun playerHorizontalSafeInsets(): WindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)

/** The top inset (cutout and status bar) that player chrome keeps clear of. */
@Composable
internal fun playerTopSafeInsets(): WindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Top)

// State setters of the player's Compose state, as PlayerSurfaceListener writes it.
internal fun setIsPlaying(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun setIsBuffering(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun setIntendsToPlay(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun setHadPlay(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun setPlaybackError(delegate: MutableState<String?>, value: String?) { delegate.value = value }

internal fun setControlsVisible(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }
