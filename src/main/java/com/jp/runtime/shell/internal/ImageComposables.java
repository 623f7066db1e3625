/*
 * Draws an image through foundation's Image, taking either a ready Painter or a
 * BitmapImagePainter.
 */
package com.jp.runtime.shell.internal;

import androidx.compose.foundation.ImageKt;
import androidx.compose.ui.graphics.painter.Painter;

/** foundation's Image with a painter or a bitmap painter, for lowered Java callers. */
public final class ImageComposables {
    private ImageComposables() {
    }

    public static void image(Object painter, String contentDescription, ComposeModifier modifier, AlignmentValue alignment,
                             ScaleMode contentScale, float alpha, ComposerImpl composer, int changed, int defaults) {
        // A BitmapImagePainter becomes a new BitmapPainter built with its current filter quality;
        // anything else must already be a Painter, or the cast throws.
        Painter drawn = painter instanceof BitmapImagePainter ? ((BitmapImagePainter) painter).painter() : (Painter) painter;
        // A null alignment is passed on as null, and the color filter argument is always null.
        ImageKt.Image(drawn, contentDescription, modifier.modifier, alignment == null ? null : alignment.alignment,
                contentScale.scale, alpha, null, composer.composer, changed, defaults);
    }
}
