/*
 * Private bundle of resolved media, request, millisecond position and a local-pause callback.
 */
package com.jp.runtime.shell

private data class PendingStandaloneCast(
    val media: ResolvedMedia,
    val request: PlaybackRequest,
    val positionMs: Long,
    val pauseLocal: () -> Unit
)
