package com.jp.runtime.shell.internal

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A modifier as the lowered splash code holds it. */
open class ComposeModifier(@JvmField val modifier: Modifier) {
    fun then(other: ComposeModifier) = ComposeModifier(modifier.then(other.modifier))

    override fun equals(other: Any?) = other is ComposeModifier && other.modifier == modifier

    override fun hashCode() = modifier.hashCode()
}

/** Fills the incoming constraints. */
class FillModifier : ComposeModifier(Modifier.fillMaxSize())

/** The empty modifier. */
object ModifierCompanion {
    @JvmField val INSTANCE = ComposeModifier(Modifier)
}

/** Offsets in dp given as plain floats. */
object LayoutShapes {
    @JvmStatic
    fun offset(x: Float, y: Float) = ComposeModifier(Modifier.offset(x.dp, y.dp))
}
