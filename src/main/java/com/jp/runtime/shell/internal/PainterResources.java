/*
 * Reads drawables and strings from resources during composition, unwrapping the composer holder
 * for painters.
 */
package com.jp.runtime.shell.internal;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.res.StringResources_androidKt;

/** Resources read in composition, for lowered Java callers. */
public final class PainterResources {
    private PainterResources() {
    }

    public static Painter painterResource(int id, ComposerImpl composer, int changed) {
        return PainterResources_androidKt.painterResource(id, composer.composer, changed);
    }

    /**
     * Package-private, and passes 0 as the changed flags, so callers supply none of their own.
     */
    static String string(int id, Composer composer) {
        return StringResources_androidKt.stringResource(id, composer, 0);
    }
}
