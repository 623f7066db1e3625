/*
 * Applies size, width and height to modifiers from plain float dp values, in two forms: on a bare
 * Modifier, which returns a Modifier, or on a ComposeModifier wrapper, which returns a new
 * wrapper.
 */
package com.jp.runtime.shell.internal

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Size modifiers with dp values as plain floats, for lowered Java callers. */
object ModifierSizing {
    /**
     * The float is read as dp, so size(m, 24f) gives a 24 dp square.
     */
    @JvmStatic
    fun size(modifier: Modifier, size: Float): Modifier = modifier.size(size.dp)

    @JvmStatic
    fun height(modifier: Modifier, height: Float): Modifier = modifier.height(height.dp)

    /**
     * One FillModifier instance is shared by every caller.
     */
    @JvmField
    val fillMaxSize = FillModifier()

    /**
     * The sized modifier goes into a new ComposeModifier, and this code leaves the passed wrapper
     * untouched.
     */
    @JvmStatic
    fun size(modifier: ComposeModifier, size: Float) = ComposeModifier(modifier.modifier.size(size.dp))

    @JvmStatic
    fun width(modifier: ComposeModifier, width: Float) = ComposeModifier(modifier.modifier.width(width.dp))

    @JvmStatic
    fun height(modifier: ComposeModifier, height: Float) = ComposeModifier(modifier.modifier.height(height.dp))
}
