/*
 * Keeps overlay cues in step with the current window: it waits for a non-negative window and for
 * visibility, loads cues for that window's start position, then reloads after the feed's retry
 * delay or starts over when the window changes.
 */
package com.jp.runtime.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

internal suspend fun playerDanmakuOverlayLoop(
    feed: PlayerDanmakuFeed,
    currentWindow: State<Int>,
    visible: State<Boolean>,
    cuesDelegate: MutableState<List<PlayerDanmakuCue>>,
) {
    outer@ while (true) {
        val windowIndex = snapshotFlow { currentWindow.value }.first { it >= 0 }
        while (true) {
            snapshotFlow { visible.value }.first { it }
            try {
                // Each window covers 30 seconds of playback.
                val positionMs = currentWindow.value.coerceAtLeast(0) * 30_000L
                // For example, window 3 reads from 90,000 ms.
                cuesDelegate.value = feed.read(positionMs)
            } catch (cancellation: CancellationException) {
                // Rethrown so cancellation stops the loop instead of counting as a failed read.
                throw cancellation
            } catch (e: Exception) {
                // After a failed read, wait five seconds, then retry this window or start over on
                // a new one.
                delay(5_000L)
                if (currentWindow.value != windowIndex) continue@outer
                continue
            }
            if (currentWindow.value != windowIndex) continue@outer
            val retryDelayMs = feed.retryDelayMs()
            if (retryDelayMs == null) {
                // With no retry delay, cues stay until the window changes.
                snapshotFlow { currentWindow.value }.first { it != windowIndex }
                continue@outer
            }
            // Reload after the retry delay unless the window changes first.
            withTimeoutOrNull(retryDelayMs) {
                snapshotFlow { currentWindow.value }.first { it != windowIndex }
            }
            // A timeout leaves the window unchanged, so the inner loop reloads it.
            if (currentWindow.value != windowIndex) continue@outer
        }
    }
}
