package com.jp.runtime.shell.internal;

import androidx.compose.foundation.layout.BoxKt;

/** The measure policy of a box, under the name the splash status code uses. */
public final class LayoutPolicies {
    private LayoutPolicies() {
    }

    public static MeasurePolicy boxMeasurePolicy(AlignmentValue alignment, boolean propagateMinConstraints) {
        return new MeasurePolicy(BoxKt.maybeCachedBoxMeasurePolicy(alignment.alignment, propagateMinConstraints));
    }
}
