/*
 * Forwards aligned text to TextComposable.AlignedText with the composer and the changed and
 * defaults flags passed as explicit arguments.
 */
package com.jp.runtime.shell.internal;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;

/** Calls TextComposable.AlignedText in its compiled form, with the real composer. */
final class TextBridge {
    private TextBridge() {
    }

    /**
     * Passes all arguments through unchanged and in the same order; the trailing composer,
     * changed, changed1 and defaults are the explicit forms of AlignedText's composition
     * parameters.
     */
    static void text(String text, Modifier modifier, long color, long fontSize, FontWeight fontWeight, long letterSpacing,
                     TextAlignment textAlign, long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines,
                     TextStyle style, Composer composer, int changed, int changed1, int defaults) {
        TextComposable.AlignedText(text, modifier, color, fontSize, fontWeight, letterSpacing, textAlign, lineHeight, overflow,
                softWrap, maxLines, minLines, style, composer, changed, changed1, defaults);
    }
}
