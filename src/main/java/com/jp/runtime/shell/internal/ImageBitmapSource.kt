package com.jp.runtime.shell.internal

import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

/** The splash's background image, shown by the lowered overlay code. */
typealias ShellContentSlot = ImageBitmap?

/** An image as the lowered overlay code holds it. */
open class ImageBitmapSource(@JvmField val image: ImageBitmap) {
    override fun equals(other: Any?) = other is ImageBitmapSource && other.image == image

    override fun hashCode() = image.hashCode()
}

/** An image backed by a platform bitmap. */
class AndroidBitmapHolder(image: ImageBitmap) : ImageBitmapSource(image) {
    @JvmField val bitmap: android.graphics.Bitmap = image.asAndroidBitmap()
}

/** Paints the whole image; [filterQuality] 0..3 is none, low, medium, high. */
class BitmapImagePainter(private val source: ImageBitmapSource, @Suppress("unused") size: Long) {
    @JvmField var filterQuality = 0

    fun painter(): Painter = BitmapPainter(
        source.image,
        filterQuality = when (filterQuality) {
            0 -> FilterQuality.None
            1 -> FilterQuality.Low
            2 -> FilterQuality.Medium
            else -> FilterQuality.High
        },
    )
}

/** The slot table's marker for a value not yet remembered. */
object ComposerEmpty {
    @JvmField val Empty: Any = androidx.compose.runtime.Composer.Empty
}

/** The shapes of the splash. */
object ShapePresets {
    @JvmField val rectangleShape = androidx.compose.ui.graphics.RectangleShape
}

object Shapes {
    @JvmStatic
    fun RoundedCornerShape(radius: Float) = androidx.compose.foundation.shape.RoundedCornerShape(androidx.compose.ui.unit.Dp(radius))
}
