package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.ColorConstants;
import com.jp.runtime.shell.internal.ColorHelper;

/**
 * Dark palette. Colors are longs from ColorHelper.fromArgb, and some are also given as plain ARGB
 * ints.
 */
public final class AppShellDesign {
    public static final int $stable = 0;

    public static final AppShellDesign INSTANCE = new AppShellDesign();

    private static final long surfaceBase = ColorHelper.fromArgb(0xff121212L);
    /**
     * Same 0xAARRGGBB value as surfaceBase, for APIs taking an int color. textPrimaryArgb and
     * textSecondaryArgb pair with their longs the same way.
     */
    public static final int surfaceBaseArgb = 0xff121212;

    private static final long surfaceRaised = ColorHelper.fromArgb(0xff1c1c1eL);

    private static final long surfaceMedia = ColorConstants.black;

    private static final long textPrimary = ColorHelper.fromArgb(0xffe1e1e1L);
    public static final int textPrimaryArgb = 0xffe1e1e1;

    private static final long textSecondary = ColorHelper.fromArgb(0xff9e9ea6L);
    public static final int textSecondaryArgb = 0xff9e9ea6;

    private static final long textOnMedia = ColorConstants.white;
    public static final int textOnMediaArgb = 0xFFFFFFFF;

    private static final long brandDefault = ColorHelper.fromArgb(0xffe5322dL);

    private static final long accentPremium = ColorHelper.fromArgb(0xffe8c766L);

    private static final long mediaScrimStrong = ColorHelper.fromArgb(0xcc000000L);
    public static final int mediaScrimArgb = 0xb8000000;
    /**
     * ARGB zero means alpha 0, fully transparent.
     */
    public static final int mediaScrimTransparentArgb = 0;

    private static final long transparent = ColorConstants.transparent;

    private AppShellDesign() {
    }

    public final long getAccentPremium_0d7_KjU() {
        return accentPremium;
    }

    public final long getBrandDefault_0d7_KjU() {
        return brandDefault;
    }

    public final long getMediaScrimStrong_0d7_KjU() {
        return mediaScrimStrong;
    }

    public final long getSurfaceBase_0d7_KjU() {
        return surfaceBase;
    }

    public final long getSurfaceMedia_0d7_KjU() {
        return surfaceMedia;
    }

    public final long getSurfaceRaised_0d7_KjU() {
        return surfaceRaised;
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
}
