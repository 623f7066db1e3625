/*
 * Declares two ways to obtain a platform Typeface: from a generic font family with a weight and
 * style, or from the weight and style alone.
 */
package com.jp.runtime.shell.internal;

import android.graphics.Typeface;

import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.font.GenericFontFamily;

public interface TypefaceLoader {
    Typeface createTypeface(GenericFontFamily family, FontWeight weight, int style);

    Typeface createTypefaceForStyle(FontWeight weight, int style);
}
