/*
 * Applies Compose's background with a color passed as a packed long, for either a plain Modifier
 * or a ComposeModifier wrapper.
 */
package com.jp.runtime.shell.internal

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/** Modifier.background with a packed color, for lowered Java callers. */
object BackgroundModifiers {
    /**
     * The long's bits become the color's packed value unchanged, so longs from ColorHelper
     * round-trip exactly.
     */
    @JvmStatic
    fun background(modifier: Modifier, color: Long, shape: Shape): Modifier =
        modifier.background(Color(color.toULong()), shape)

    /**
     * Returns a new wrapper and leaves the given one unchanged.
     */
    @JvmStatic
    fun background(modifier: ComposeModifier, color: Long, shape: Shape) =
        ComposeModifier(modifier.modifier.background(Color(color.toULong()), shape))
}
