/*
 * Computes integer picture sizes and positions for a video aspect ratio inside a container, scale
 * factors for contain display, and a display aspect ratio from frame size, pixel ratio and
 * rotation. placeFilmPicture removes the insets and then lets fitFilmPicture do the sizing.
 */
package com.jp.runtime.shell

import kotlin.math.abs
import kotlin.math.roundToInt

/** 按宽高比适配画面容器尺寸。 */
internal fun fitFilmPicture(width: Int, height: Int, aspectRatio: Float): FilmPictureBox? {
    if (width <= 0 || height <= 0 || !aspectRatio.isFinite() || aspectRatio <= 0f) return null
    val containerRatio = width.toFloat() / height.toFloat()
    // Content that is wider than the container fills the width and shrinks in height, so 1080x1920
    // at ratio 2 gives 1080x540. Narrower content fills the height, so ratio 0.5 gives 540x1920.
    return if (aspectRatio >= containerRatio) {
        val pictureHeight = (width / aspectRatio).roundToInt().coerceIn(1, height)
        FilmPictureBox(width, pictureHeight)
    } else {
        val pictureWidth = (height * aspectRatio).roundToInt().coerceIn(1, width)
        FilmPictureBox(pictureWidth, height)
    }
}

/** 按内容宽高比和可见安全区放置画面。 */
internal fun placeFilmPicture(
    containerWidth: Int,
    containerHeight: Int,
    aspectRatio: Float,
    safeInsets: FilmInsets = FilmInsets.NONE,
): FilmPicturePlacement? {
    // Negative insets are clamped to zero. Insets that leave no positive area make fitFilmPicture
    // return null.
    val safeLeft = safeInsets.left.coerceAtLeast(0)
    val safeTop = safeInsets.top.coerceAtLeast(0)
    val safeRight = safeInsets.right.coerceAtLeast(0)
    val safeBottom = safeInsets.bottom.coerceAtLeast(0)
    val safeWidth = containerWidth - safeLeft - safeRight
    val safeHeight = containerHeight - safeTop - safeBottom
    val fitted = fitFilmPicture(safeWidth, safeHeight, aspectRatio) ?: return null
    // Integer division centres the box and drops an odd leftover pixel. For 1080x1920 with top
    // inset 100 at ratio 2: top = 100 + (1820 - 540) / 2 = 740.
    val left = safeLeft + (safeWidth - fitted.width) / 2
    val top = safeTop + (safeHeight - fitted.height) / 2
    return FilmPicturePlacement(fitted.width, fitted.height, left, top)
}

internal fun filmContainScale(width: Int, height: Int, aspectRatio: Float): FilmContainScale {
    if (width <= 0 || height <= 0 || !aspectRatio.isFinite() || aspectRatio <= 0f) {
        return FilmContainScale(1f, 1f)
    }
    val sourceRatio = width.toFloat() / height.toFloat()
    // Ratios within 1% of the source ratio keep identity scale. Otherwise one axis shrinks: a
    // square source at ratio 2 gives (1, 0.5).
    if (abs(aspectRatio - sourceRatio) <= sourceRatio * 0.01f) {
        return FilmContainScale(1f, 1f)
    }
    return if (aspectRatio > sourceRatio) {
        FilmContainScale(1f, sourceRatio / aspectRatio)
    } else {
        FilmContainScale(aspectRatio / sourceRatio, 1f)
    }
}

fun filmVideoAspect(
    encodedWidth: Int,
    encodedHeight: Int,
    pixelWidthHeightRatio: Float,
    rotationDegrees: Int,
): Float? {
    if (encodedWidth <= 0 || encodedHeight <= 0) return null
    val pixelRatio =
        if (pixelWidthHeightRatio.isFinite() && pixelWidthHeightRatio > 0f) {
            pixelWidthHeightRatio
        } else {
            1f
        }
    // Negative angles are normalized too, so -90 becomes 270. A quarter turn swaps the axes:
    // 1920x1080 at 90 degrees gives 1080/1920 = 0.5625.
    val normalizedRotation = ((rotationDegrees % 360) + 360) % 360
    val quarterTurn = normalizedRotation == 90 || normalizedRotation == 270
    val displayWidth = if (quarterTurn) encodedHeight.toFloat() else encodedWidth.toFloat() * pixelRatio
    val displayHeight = if (quarterTurn) encodedWidth.toFloat() * pixelRatio else encodedHeight.toFloat()
    return if (displayHeight > 0f) displayWidth / displayHeight else null
}

/**
 * A pinch counts as zooming only when the picture does not fit its container.
 */
fun filmPictureZooms(fitsContainer: Boolean, zoomedIn: Boolean, pinching: Boolean): Boolean =
    if (fitsContainer) zoomedIn else zoomedIn || pinching
