/*
 * Stateless helpers for short-video playback. They pick a usable duration from several candidates,
 * place the front and standby views during a drag or preview, and map a seek fraction to a
 * position. They also hash a URL into the hex identity that ShortPreloadRegistry uses as its key.
 */
@file:JvmName("ShortPreloadRegistryKt")

package com.jp.runtime.shell

import java.security.MessageDigest

/**
 * Masks to 0..255 so that negative bytes still format as two hex digits, for example -1 gives ff.
 */
private fun formatHexByte(byte: Byte): CharSequence {
    return String.format("%02x", byte.toInt() and 0xff)
}

/**
 * Zero and negative durations count as unknown and become 0.
 */
fun knownPlayerDurationMs(durationMs: Long): Long {
    return durationMs.takeUnless { it <= 0L } ?: 0L
}

fun resolvePlayerDurationMs(
    primaryMs: Long,
    secondaryMs: Long = 0L,
    tertiaryMs: Long = 0L,
    fallbackMs: Long = 0L,
): Long {
    // Returns the first positive candidate in order, so (0, -5, 3000) yields 3000. It returns 0
    // when all four are unknown.
    return knownPlayerDurationMs(primaryMs)
        .takeIf { it > 0L }
        ?: knownPlayerDurationMs(secondaryMs)
            .takeIf { it > 0L }
        ?: knownPlayerDurationMs(tertiaryMs)
            .takeIf { it > 0L }
        ?: knownPlayerDurationMs(fallbackMs)
}

fun resolveShortFsDragLayout(
    dragOffsetY: Float,
    viewHeightPx: Float,
    adjacentDirection: Int,
    adjacentAvailable: Boolean,
): ShortFsDragLayout {
    // Clamping reduces any direction to -1, 0 or 1. The standby view sits one view height away on
    // that side and follows the drag: direction 1, height 1000 and offset -200 put it at 800.
    val direction = adjacentDirection.coerceIn(-1, 1)
    if (direction == 0 || viewHeightPx <= 0f || dragOffsetY == 0f) {
        return ShortFsDragLayout(0f, 0f, false)
    }
    val adjacent = direction * viewHeightPx + dragOffsetY
    return ShortFsDragLayout(
        frontOffsetY = dragOffsetY,
        standbyOffsetY = adjacent,
        standbyVisible = adjacentAvailable,
    )
}

fun resolveShortPreviewLayout(
    previewDirection: Int,
    selectedFront: Boolean,
    standbyAvailable: Boolean,
): ShortPreviewLayout {
    val direction = previewDirection.coerceIn(-1, 1)
    if (direction == 0) {
        return ShortPreviewLayout(
            frontOffsetMultiplier = 0,
            standbyOffsetMultiplier = 0,
            standbyVisible = false,
        )
    }
    // Only one view shifts: the front view when it is selected, otherwise the standby view.
    return if (selectedFront) {
        ShortPreviewLayout(
            frontOffsetMultiplier = direction,
            standbyOffsetMultiplier = 0,
            standbyVisible = standbyAvailable,
        )
    } else {
        ShortPreviewLayout(
            frontOffsetMultiplier = 0,
            standbyOffsetMultiplier = direction,
            standbyVisible = standbyAvailable,
        )
    }
}

fun resolveShortPreviewOffsets(
    previewLayout: ShortPreviewLayout,
    severalPx: Int,
): ShortPreviewOffsets {
    // The unit is at least 1 px, so multipliers -1, 0 and 1 give minus one unit, zero or one unit.
    val preview = (if (severalPx < 1) 1 else severalPx).toFloat()
    return ShortPreviewOffsets(
        frontOffsetY = previewLayout.frontOffsetMultiplier * preview,
        standbyOffsetY = previewLayout.standbyOffsetMultiplier * preview,
    )
}

fun resolveShortSeekPositionMs(
    durationMs: Long,
    fraction: Double,
): Long? {
    // Returns null for an unknown duration or a NaN or infinite fraction. Otherwise the fraction
    // is clamped to 0..1, so 60000 ms at 0.25 gives 15000.
    if (durationMs <= 0L || !fraction.isFinite()) {
        return null
    }
    val normalized = fraction.coerceIn(0.0, 1.0)
    return (durationMs * normalized).toLong()
}

fun shortMediaIdentity(url: String): String {
    // Produces 64 lowercase hex characters from the SHA-256 of the URL's UTF-8 bytes.
    val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
    return digest.joinToString(separator = "", transform = ::formatHexByte)
}
