package com.jp.runtime.shell.internal

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/** The player's dark color scheme from packed colors, for lowered Java callers. */
object SurfaceDefaults {
    /** darkColorScheme with these five set; the other roles keep their defaults. */
    @JvmStatic
    fun darkColorScheme(primary: Long, background: Long, onBackground: Long, surface: Long, onSurface: Long, defaults: Int): ColorScheme =
        darkColorScheme(
            primary = Color(primary.toULong()),
            background = Color(background.toULong()),
            onBackground = Color(onBackground.toULong()),
            surface = Color(surface.toULong()),
            onSurface = Color(onSurface.toULong()),
        )
}
