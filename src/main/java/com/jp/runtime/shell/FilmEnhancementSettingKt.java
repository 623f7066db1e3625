/*
 * Holds the setting key and display label, and picks which block value, if any, applies from three
 * flags.
 */
package com.jp.runtime.shell;

public final class FilmEnhancementSettingKt {
    public static final String FILM_ENHANCEMENT_KEY = "video_enhancement";
    public static final String FILM_ENHANCEMENT_LABEL = "\u753b\u8d28\u589e\u5f3a";

    /**
     * The first true flag wins. With z and z2 both true the result is PROTECTED, and all false
     * gives null.
     */
    public static final FilmEnhancementBlock filmEnhancementBlock(boolean z, boolean z2, boolean z3) {
        if (z) {
            return FilmEnhancementBlock.PROTECTED;
        }
        if (z2) {
            return FilmEnhancementBlock.HDR;
        }
        if (z3) {
            return FilmEnhancementBlock.WIDE_GAMUT;
        }
        return null;
    }
}
