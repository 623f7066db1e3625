/*
 * Static Compose entry point for Java callers. It forwards every argument unchanged and in the
 * same order to TextComposable.Text. As a NonRestartableComposable it has no restart scope of its
 * own, so recomposition restarts from its caller.
 */
package com.jp.bootstrap.internal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.jp.runtime.shell.internal.TextComposable

/** material3 Text for lowered Java callers; the arguments are those of TextComposable.Text. */
object TextComposables {
    @JvmStatic
    @Composable
    @NonRestartableComposable
    fun text(
        text: String,
        modifier: Modifier?,
        color: Long,
        fontSize: Long,
        fontWeight: FontWeight?,
        letterSpacing: Long,
        fontFamily: FontFamily?,
        lineHeight: Long,
        overflow: Int,
        softWrap: Boolean,
        maxLines: Int,
        minLines: Int,
        style: TextStyle? = null,
    ) {
        // Color, font size, letter spacing and line height stay packed longs here and are passed
        // on as they are.
        TextComposable.Text(
            text, modifier, color, fontSize, fontWeight, letterSpacing, fontFamily, lineHeight,
            overflow, softWrap, maxLines, minLines, style,
        )
    }
}
