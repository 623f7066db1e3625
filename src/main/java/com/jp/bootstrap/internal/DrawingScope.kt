package com.jp.bootstrap.internal

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.unit.dp

/**
 * A DrawScope for lowered Java drawing code: dp as plain floats, and colors, offsets, sizes and
 * corner radii as packed longs (x or width in the high 32 bits, y or height in the low ones).
 */
class DrawingScope(private val scope: DrawScope) {
    fun toPx(dp: Float): Float = with(scope) { dp.dp.toPx() }

    fun getSize(): Long = pack(scope.size.width, scope.size.height)

    fun getDrawContext(): DrawContext = scope.drawContext

    companion object {
        /** drawRoundRect with a stroke style, or filled when it is null. */
        @JvmStatic
        fun drawRoundRectDefault(
            scope: DrawingScope,
            color: Long,
            topLeft: Long,
            size: Long,
            cornerRadius: Long,
            style: StrokeStyle?,
            defaults: Int,
        ) {
            scope.scope.drawRoundRect(
                color = Color(color.toULong()),
                topLeft = Offset(first(topLeft), second(topLeft)),
                size = Size(first(size), second(size)),
                cornerRadius = CornerRadius(first(cornerRadius), second(cornerRadius)),
                style = style?.stroke ?: Fill,
            )
        }

        /** drawPath, filled. */
        @JvmStatic
        fun drawPathDefault(scope: DrawingScope, path: Path, color: Long) {
            scope.scope.drawPath(path, Color(color.toULong()))
        }

        private fun pack(first: Float, second: Float): Long =
            (first.toRawBits().toLong() shl 32) or (second.toRawBits().toLong() and 0xffffffffL)

        private fun first(packed: Long): Float = Float.fromBits((packed ushr 32).toInt())

        private fun second(packed: Long): Float = Float.fromBits(packed.toInt())
    }
}
