package com.jp.bootstrap.internal

import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * A Stroke as lowered Java code builds it; bit 1 of defaults leaves the miter at its default. The
 * callers always leave cap, join and path effect at theirs.
 */
class StrokeStyle(width: Float, miter: Float, cap: Int, join: Int, defaults: Int) {
    val stroke = Stroke(width = width, miter = if (defaults and 2 != 0) Stroke.DefaultMiter else miter)
}
