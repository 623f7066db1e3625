/*
 * Captures the brand overlay's image, modifier and flags so the overlay can be rendered again
 * whenever its restart scope fires.
 */
package com.jp.runtime.shell.internal;

import com.jp.runtime.shell.BrandSplashOverlayKt;

/** Restarts the brand overlay with the arguments it was composed with. */
public final class OverlayRecomposeBlock implements RecomposeBlock {
    private final ImageBitmapSource image;
    private final ComposeModifier modifier;
    private final int changed;
    private final int defaults;

    /**
     * Only id 0 is accepted, and any other id fails here at construction rather than at
     * recomposition.
     */
    public OverlayRecomposeBlock(ImageBitmapSource image, ComposeModifier modifier, int changed, int defaults, int id) {
        if (id != 0) {
            throw new IllegalArgumentException("Unknown block " + id);
        }
        this.image = image;
        this.modifier = modifier;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public void invoke(ComposeScope composer, int changed) {
        // The captured changed flags go before the composer, and the composer's fresh changed
        // value goes last, so both reach the overlay.
        BrandSplashOverlayKt.renderBrandSplashOverlay(image, modifier, this.changed, defaults, composer, changed);
    }
}
