/*
 * Fallback delays in milliseconds and a -1 marker meaning there is no chrome generation.
 */
package com.jp.runtime.shell;

public final class EmbeddedFullscreenChromeGateKt {
    public static final long PORTRAIT_LAYOUT_FALLBACK_MS = 320L;
    public static final long FULLSCREEN_ORIENTATION_ABORT_FALLBACK_MS = 1500L;
    public static final long NO_FULLSCREEN_CHROME_GENERATION = -1L;
}
