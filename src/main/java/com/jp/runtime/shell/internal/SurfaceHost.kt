/*
 * Wraps a content lambda in MaterialTheme with the given color scheme.
 */
package com.jp.runtime.shell.internal

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer

/** MaterialTheme around a lowered composable lambda, for Java callers; null shapes or type keep the theme's. */
object SurfaceHost {
    @JvmStatic
    @Composable
    fun MaterialTheme(colorScheme: ColorScheme, shapes: Shapes?, typography: Typography?, content: Function2<Composer, Int, Any?>) {
        // Null shapes or typography fall back to MaterialTheme.shapes and MaterialTheme.typography
        // as read here, which come from the enclosing theme.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = shapes ?: MaterialTheme.shapes,
            typography = typography ?: MaterialTheme.typography,
        ) {
            // The content gets the current composer inside the theme and 0 as its changed flags,
            // and its return value is dropped.
            content.invoke(currentComposer, 0)
        }
    }
}
