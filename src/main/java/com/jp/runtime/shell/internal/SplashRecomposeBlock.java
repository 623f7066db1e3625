/*
 * Captures a modifier and flags so that one of two splash pieces can be rendered again whenever
 * its restart scope fires.
 */
package com.jp.runtime.shell.internal;

import com.jp.runtime.shell.BrandSplashOverlayKt;

/** Restarts the splash status chrome (id 0) or the host cover (id 1) with their arguments. */
public final class SplashRecomposeBlock implements RecomposeBlock {
    private final ComposeModifier modifier;
    private final int changed;
    private final int defaults;
    /**
     * 0 selects the status chrome, and every other value selects the host cover, so an unexpected
     * id falls back to the cover instead of failing.
     */
    private final int id;

    public SplashRecomposeBlock(ComposeModifier modifier, int changed, int defaults, int id) {
        this.modifier = modifier;
        this.changed = changed;
        this.defaults = defaults;
        this.id = id;
    }

    @Override
    public void invoke(ComposeScope composer, int changed) {
        if (id == 0) {
            // The captured flags go before the composer, and the fresh changed value goes last.
            BrandSplashOverlayKt.renderBrandSplashStatusChrome(modifier, this.changed, defaults, composer, changed);
        } else {
            BrandSplashOverlayKt.renderHostSplashCover(modifier, this.changed, defaults, composer, changed);
        }
    }
}
