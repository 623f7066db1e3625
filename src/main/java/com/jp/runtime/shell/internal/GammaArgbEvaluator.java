/*
 * Blends two packed ARGB Integer colors for an animator and returns a packed Integer; the single
 * stateless INSTANCE can be shared.
 */
package com.jp.runtime.shell.internal;

import android.animation.TypeEvaluator;

/**
 * Interpolates ARGB colors in linear space (gamma 2.2).
 */
public final class GammaArgbEvaluator implements TypeEvaluator {

    public static final GammaArgbEvaluator INSTANCE = new GammaArgbEvaluator();

    @Override
    public final Object evaluate(float fraction, Object startValue, Object endValue) {
        int startColor = (Integer) startValue;
        // Alpha is used as a plain 0 to 1 fraction and is never gamma-decoded.
        float startAlpha = (startColor >> 24 & 0xff) / 255.0F;
        int endColor = (Integer) endValue;
        // Each color channel is scaled to 0..1 and raised to 2.2 before mixing.
        float startRed = (float) Math.pow((startColor >> 16 & 0xff) / 255.0F, 2.2);
        float startGreen = (float) Math.pow((startColor >> 8 & 0xff) / 255.0F, 2.2);
        float startBlue = (float) Math.pow((startColor & 0xff) / 255.0F, 2.2);
        float endRed = (float) Math.pow((endColor >> 16 & 0xff) / 255.0F, 2.2);
        float endGreen = (float) Math.pow((endColor >> 8 & 0xff) / 255.0F, 2.2);
        float endBlue = (float) Math.pow((endColor & 0xff) / 255.0F, 2.2);
        // The mix is raised to 1/2.2 to re-encode it; e.g. black to white at fraction 0.5 gives
        // 0.5^(1/2.2) ≈ 0.730, times 255 rounds to 186, brighter than the 128 of a plain mix.
        float red = (float) Math.pow((endRed - startRed) * fraction + startRed, 0.45454545454545453) * 255.0F;
        float green = (float) Math.pow((endGreen - startGreen) * fraction + startGreen, 0.45454545454545453) * 255.0F;
        float blue = (float) Math.pow((endBlue - startBlue) * fraction + startBlue, 0.45454545454545453) * 255.0F;
        int alpha = Math.round((((endColor >> 24 & 0xff) / 255.0F - startAlpha) * fraction + startAlpha) * 255.0F) << 24;
        return Math.round(red) << 16 | alpha | Math.round(green) << 8 | Math.round(blue);
    }
}
