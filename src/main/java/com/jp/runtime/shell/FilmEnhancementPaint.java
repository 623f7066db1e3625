/*
 * Switches a color-matrix filter on or off for a TextureView by setting or clearing the view's
 * layer paint. The Paint comes from paintDelegate and is only requested when turning the filter
 * on. enabled remembers the last applied state, so repeated calls with the same value leave the
 * view untouched.
 */
package com.jp.runtime.shell;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.TextureView;

import com.jp.bootstrap.internal.IndexedProvider;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class FilmEnhancementPaint {
    public static final int $stable = 8;
    private final TextureView texture;
    private final Lazy paintDelegate = LazyKt.lazy(new IndexedProvider(10));
    private boolean enabled;

    public FilmEnhancementPaint(TextureView textureView) {
        textureView.getClass();
        this.texture = textureView;
    }

    private final Paint getPaint() {
        return (Paint) this.paintDelegate.getValue();
    }

    private static final Paint buildPaint() {
        Paint paint = new Paint();
        // The filter transforms every pixel the layer draws by the matrix from
        // filmEnhancementMatrix.
        paint.setColorFilter(new ColorMatrixColorFilter(FilmEnhancementPaintKt.filmEnhancementMatrix()));
        return paint;
    }

    public static Paint createPaint() {
        return buildPaint();
    }

    public final void setEnabled(boolean z) {
        if (this.enabled == z) {
            return;
        }
        // A null layer paint removes the filter. enabled changes only after the view has been
        // updated.
        this.texture.setLayerPaint(z ? getPaint() : null);
        this.enabled = z;
    }
}
