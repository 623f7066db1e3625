package com.jp.runtime.shell.internal

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter

/** material3 Icon with the tint as a packed color, for lowered Java callers. */
object IconComposables {
    @JvmStatic
    @Composable
    fun Icon(painter: Painter, contentDescription: String?, modifier: Modifier? = null, tint: Long) {
        androidx.compose.material3.Icon(painter, contentDescription, modifier ?: Modifier, Color(tint.toULong()))
    }
}
