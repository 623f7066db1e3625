/*
 * Holds the shorts screen's color slots as packed long values under semantic names such as
 * surfaces, text, brand, accent and scrims, exposed through a single INSTANCE. Three slots reuse
 * values from BaseColors, and the rest are built with ColorPacking.fromArgb from 32-bit ARGB
 * literals. All values are static constants fixed at class load, so each getter returns the same
 * value for the life of the process.
 */
package com.jp.runtime.shorts;

import com.jp.runtime.shorts.internal.BaseColors;
import com.jp.runtime.shorts.internal.ColorPacking;

/**
 * 短剧内部视觉语义槽位。
 */
public final class ShortsDesign {

    public static final int $stable = 0;

    public static final ShortsDesign INSTANCE = new ShortsDesign();

    /**
     * Media surface, on-media text and transparent slots take BaseColors values, so those three
     * follow any change there.
     */
    private static final long surfaceMedia = BaseColors.MEDIA_BACKGROUND;

    private static final long surfaceOverlay = ColorPacking.fromArgb(4280690218L);

    private static final long surfaceAction = ColorPacking.fromArgb(3861259818L);

    private static final long textPrimary = ColorPacking.fromArgb(4292993505L);

    private static final long textSecondary = ColorPacking.fromArgb(4288585382L);

    private static final long textOnMedia = BaseColors.MEDIA_FOREGROUND;

    private static final long brandDefault = ColorPacking.fromArgb(4293210669L);

    private static final long accentPremium = ColorPacking.fromArgb(4293445478L);

    private static final long scrim = ColorPacking.fromArgb(3087007744L);

    private static final long scrimStrong = ColorPacking.fromArgb(3858759680L);

    private static final long transparent = BaseColors.TRANSPARENT;

    public final long getAccentPremium_0d7_KjU() {
        return accentPremium;
    }

    public final long getBrandDefault_0d7_KjU() {
        return brandDefault;
    }

    public final long getScrim_0d7_KjU() {
        return scrim;
    }

    public final long getScrimStrong_0d7_KjU() {
        return scrimStrong;
    }

    public final long getSurfaceAction_0d7_KjU() {
        return surfaceAction;
    }

    public final long getSurfaceMedia_0d7_KjU() {
        return surfaceMedia;
    }

    public final long getSurfaceOverlay_0d7_KjU() {
        return surfaceOverlay;
    }

    public final long getTextOnMedia_0d7_KjU() {
        return textOnMedia;
    }

    public final long getTextPrimary_0d7_KjU() {
        return textPrimary;
    }

    public final long getTextSecondary_0d7_KjU() {
        return textSecondary;
    }

    public final long getTransparent_0d7_KjU() {
        return transparent;
    }

    /**
     * The private constructor keeps INSTANCE as the only instance.
     */
    private ShortsDesign() {
    }
}
