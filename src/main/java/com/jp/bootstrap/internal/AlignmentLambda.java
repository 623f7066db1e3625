/*
 * Maps the remaining space and the layout direction to a horizontal offset, choosing the lambda by
 * id.
 */
package com.jp.bootstrap.internal;

import androidx.compose.ui.Alignment;
import androidx.compose.ui.unit.LayoutDirection;

import kotlin.jvm.functions.Function2;

/** Merged alignment lambdas (remaining space, layout direction) -> offset; the id picks which one. */
public final class AlignmentLambda implements Function2<Integer, LayoutDirection, Integer> {
    private final int id;

    public AlignmentLambda(int id) {
        this.id = id;
    }

    @Override
    public Integer invoke(Integer space, LayoutDirection layoutDirection) {
        if (id == 20) {
            // Start alignment with a content size of 0 gives 0 in left-to-right and the full space
            // in right-to-left, so space 40 gives 40 in right-to-left.
            return Alignment.Companion.getStart().align(0, space, layoutDirection);
        }
        // Any id other than 20 throws on each call.
        throw new IllegalStateException("Unknown lambda " + id);
    }
}
