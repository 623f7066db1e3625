package com.jp.runtime.shell.internal;

import android.graphics.Typeface;

public interface TypefaceLoader {
    /**
     * Only this method takes an explicit FontFamilyName.
     */
    Typeface createTypeface(FontFamilyName family, FontWeightSpec weight, int style);

    Typeface createTypefaceForStyle(FontWeightSpec weight, int style);
}
