/*
 * A scroll-handling contract: dispatch a scroll delta through input and output arrays, and report
 * a scroll scale.
 */
package com.jp.runtime.shell.internal;

import androidx.compose.ui.unit.Density;

public interface ScrollConsumer {
    void dispatchScroll(Density source, int delta, int[] input, int[] output);

    float getScrollScale();
}
