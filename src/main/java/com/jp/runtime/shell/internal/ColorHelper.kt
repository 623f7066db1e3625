package com.jp.runtime.shell.internal

import androidx.compose.ui.graphics.Color

/** Compose colors as the packed longs that lowered Java code passes around. */
object ColorHelper {
    @JvmField
    val White: Long = Color.White.value.toLong()

    /** A color from its 0xAARRGGBB value. */
    @JvmStatic
    fun fromArgb(argb: Long): Long = Color(argb.toInt()).value.toLong()

    @JvmStatic
    fun copy(color: Long, alpha: Float): Long = Color(color.toULong()).copy(alpha = alpha).value.toLong()
}
