/*
 * Supplies the 20-value, four-row by five-column color matrix used by the enhancement paint; each
 * call returns a new array.
 */
package com.jp.runtime.shell;

public final class FilmEnhancementPaintKt {
    public static final float[] filmEnhancementMatrix() {
        return new float[]{1.1492722f, -0.061844666f, -0.0062277145f, 0.0f, -7.802993f, -0.018423656f, 1.1058512f, -0.0062277145f, 0.0f, -7.802993f, -0.018423656f, -0.061844666f, 1.1614681f, 0.0f, -7.802993f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    }
}
