package com.jp.runtime.shell.internal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * material3 Text with the argument list the lowered Java callers pass: colors and text units as
 * packed longs. Those callers leave out what they don't set with placeholder values: a 0L text
 * unit is unspecified, overflow 0 is Clip, maxLines 0 is no limit, minLines 0 is one line, and
 * softWrap keeps its default.
 */
object TextComposable {
    @JvmStatic
    @Composable
    @NonRestartableComposable
    fun Text(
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
        styledText(text, modifier, color, fontSize, fontWeight, letterSpacing, fontFamily, null, lineHeight, overflow, maxLines, minLines, style)
    }

    /** Text with a text alignment instead of a font family. */
    @JvmStatic
    @Composable
    @NonRestartableComposable
    fun AlignedText(
        text: String,
        modifier: Modifier?,
        color: Long,
        fontSize: Long,
        fontWeight: FontWeight?,
        letterSpacing: Long,
        textAlign: TextAlignment,
        lineHeight: Long,
        overflow: Int,
        softWrap: Boolean,
        maxLines: Int,
        minLines: Int,
        style: TextStyle? = null,
    ) {
        val align = when (textAlign.value) {
            1 -> TextAlign.Left
            2 -> TextAlign.Right
            3 -> TextAlign.Center
            4 -> TextAlign.Justify
            6 -> TextAlign.End
            else -> TextAlign.Start
        }
        styledText(text, modifier, color, fontSize, fontWeight, letterSpacing, null, align, lineHeight, overflow, maxLines, minLines, style)
    }

    /** The text-alignment Text for lowered Java code that holds the composer in a ComposerImpl. */
    @JvmStatic
    fun Text(
        text: String,
        modifier: Modifier?,
        color: Long,
        fontSize: Long,
        fontWeight: FontWeight?,
        letterSpacing: Long,
        textAlign: TextAlignment,
        lineHeight: Long,
        overflow: Int,
        softWrap: Boolean,
        maxLines: Int,
        minLines: Int,
        style: TextStyle?,
        composer: ComposerImpl,
        changed: Int,
        changed1: Int,
        defaults: Int,
    ) = TextBridge.text(
        text, modifier, color, fontSize, fontWeight, letterSpacing, textAlign, lineHeight, overflow, softWrap,
        maxLines, minLines, style, composer.composer, changed, changed1, defaults,
    )

    @Composable
    private fun styledText(
        text: String,
        modifier: Modifier?,
        color: Long,
        fontSize: Long,
        fontWeight: FontWeight?,
        letterSpacing: Long,
        fontFamily: FontFamily?,
        textAlign: TextAlign?,
        lineHeight: Long,
        overflow: Int,
        maxLines: Int,
        minLines: Int,
        style: TextStyle?,
    ) = androidx.compose.material3.Text(
        text = text,
        modifier = modifier ?: Modifier,
        color = Color(color.toULong()),
        fontSize = textUnit(fontSize),
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = textUnit(letterSpacing),
        textAlign = textAlign,
        lineHeight = textUnit(lineHeight),
        overflow = when (overflow) {
            2 -> TextOverflow.Ellipsis
            3 -> TextOverflow.Visible
            else -> TextOverflow.Clip
        },
        maxLines = if (maxLines > 0) maxLines else Int.MAX_VALUE,
        minLines = minLines.coerceAtLeast(1),
        style = style ?: androidx.compose.material3.LocalTextStyle.current,
    )

    /** A packed TextUnit: the unit type in the high 32 bits (1 sp, 2 em), the float value below. */
    private fun textUnit(packed: Long): TextUnit {
        val value = Float.fromBits(packed.toInt())
        return when (packed ushr 32) {
            1L -> value.sp
            2L -> value.em
            else -> TextUnit.Unspecified
        }
    }
}
