/*
 * Pure rules for the fullscreen swipe: classify the touch axis, clamp the drag offset, decide
 * whether a release commits to the neighbour, and choose contain over cover.
 */
package com.jp.runtime.shell

import kotlin.math.abs

fun clampShortFullscreenDrag(
    distance: Float,
    direction: Int,
    limit: Float,
    edgeLocked: Boolean
): Float {
    val safeLimit = limit.coerceAtLeast(1f)
    if (direction == 0) return 0f
    // Damped drag, held within 18% of the limit
    if (!edgeLocked) return (distance * 0.28f).coerceIn(-safeLimit * 0.18f, safeLimit * 0.18f)
    // Direction 1 keeps the offset in [-limit, 0] and direction -1 keeps it in [0, limit], so
    // dragging back past the start stops at 0.
    return if (direction > 0) distance.coerceIn(-safeLimit, 0f) else distance.coerceIn(0f, safeLimit)
}

fun classifyShortFullscreenGesture(
    dx: Float,
    dy: Float,
    slop: Float = 12f,
    axisRatio: Float = 1.15f
): ShortFullscreenGestureAxis = when {
    dx * dx + dy * dy < slop * slop -> ShortFullscreenGestureAxis.PENDING
    abs(dy) >= abs(dx) * axisRatio -> ShortFullscreenGestureAxis.VERTICAL
    else -> ShortFullscreenGestureAxis.HORIZONTAL
}

fun shouldCommitShortFullscreenDrag(
    distance: Float,
    velocity: Float,
    direction: Int,
    limit: Float,
    hasAdjacent: Boolean,
    transitioning: Boolean
): Boolean = !transitioning && hasAdjacent && direction != 0 && (
    abs(distance) >= limit.coerceAtLeast(1f) * 0.22f ||
        (if (direction > 0) velocity <= -900f else velocity >= 900f)
    )

fun shouldContainShortVideo(orientation: String, fullscreen: Boolean, settling: Boolean): Boolean {
    return if (fullscreen) !settling else orientation != "portrait"
}
