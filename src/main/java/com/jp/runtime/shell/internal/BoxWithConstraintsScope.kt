package com.jp.runtime.shell.internal


/** The scope of a box's content: the incoming constraints and the density, as the lowered splash code reads them. */
open class BoxWithConstraintsScope(scope: androidx.compose.foundation.layout.BoxWithConstraintsScope) {
    /** Bounded maximum width in the high half, bounded maximum height in the low half, -1 when unbounded. */
    @JvmField val constraints: Long
    @JvmField val density: Density

    init {
        val incoming = scope.constraints
        val width = if (incoming.hasBoundedWidth) incoming.maxWidth else -1
        val height = if (incoming.hasBoundedHeight) incoming.maxHeight else -1
        constraints = (width.toLong() shl 32) or (height.toLong() and 0xffffffffL)
        density = Density(
            when {
                width > 0 && scope.maxWidth.value > 0f -> width / scope.maxWidth.value
                height > 0 && scope.maxHeight.value > 0f -> height / scope.maxHeight.value
                else -> 1f
            },
        )
    }
}

/** The same, under the name the splash status code casts to. */
class BoxWithConstraintsScopeImpl(scope: androidx.compose.foundation.layout.BoxWithConstraintsScope) :
    BoxWithConstraintsScope(scope)

/** Pixels per dp. */
class Density(private val density: Float) {
    fun toDp(pixels: Int): Float = pixels / density
}

/** Reads the constraints packed by BoxWithConstraintsScope. */
object ConstraintsHelper {
    @JvmStatic fun hasBoundedWidth(constraints: Long) = (constraints shr 32).toInt() >= 0
    @JvmStatic fun hasBoundedHeight(constraints: Long) = constraints.toInt() >= 0
    @JvmStatic fun getMaxWidth(constraints: Long) = (constraints shr 32).toInt()
    @JvmStatic fun getMaxHeight(constraints: Long) = constraints.toInt()
}

/** Font weights of the splash text. */
object FontWeights {
    @JvmField val Normal = androidx.compose.ui.text.font.FontWeight.Normal
}

/** A text alignment by its value: 1 left, 2 right, 3 center, 4 justify, 5 start, 6 end. */
class TextAlignment(@JvmField val value: Int)

/** Packs a text unit: the unit type above the float value's bits. */
object Assertions {
    @JvmStatic fun pack(type: Long, value: Float): Long = type or (value.toRawBits().toLong() and 0xffffffffL)
}
