/*
 * Stateless decision functions for the embedded player's chrome: what the back key does, when
 * fullscreen chrome may appear, orientation on entering fullscreen, auto-hiding controls, and when
 * a player is reused.
 */
package com.jp.runtime.shell;

public final class PlayerChromePolicyKt {
    public static final long PLAYER_CONTROLS_AUTO_HIDE_MS = 2500L;

    /**
     * Order matters: visible controls are dismissed first, fullscreen is left next, and only then
     * does the back press go to the web content.
     */
    public static final EmbeddedPlayerBackDecision decideEmbeddedPlayerBack(boolean fullscreen, boolean controlsVisible) {
        if (controlsVisible) {
            return EmbeddedPlayerBackDecision.DISMISS_CHROME;
        }
        if (fullscreen) {
            return EmbeddedPlayerBackDecision.EXIT_FULLSCREEN;
        }
        return EmbeddedPlayerBackDecision.DISPATCH_TO_WEB;
    }

    /**
     * CANCEL when the shown and visible session keys differ or visual action is not allowed, and
     * WAIT while the player is not ready. REVEAL needs a ready viewport, landscape size and a last
     * layout for the shown session. ABORT only when controls are locked or persistent controls are
     * requested, the ready key matches, the size is positive, and the viewport is not ready in
     * portrait or square. For example, 1080×1920, viewport not ready, controls locked and matching
     * keys gives ABORT.
     */
    public static final EmbeddedFullscreenChromeDecision resolveEmbeddedFullscreenChromeDecision(long shownSessionKey, long visibleSessionKey, boolean allowVisualAction, boolean playerReady, int width, int height, boolean hostViewportReady, long readySessionKey, long lastLaidOutSessionKey, boolean controlsLocked, boolean persistentControlsRequested) {
        if (shownSessionKey == visibleSessionKey && allowVisualAction) {
            if (!playerReady) {
                return EmbeddedFullscreenChromeDecision.WAIT;
            }
            if (hostViewportReady && width > height && lastLaidOutSessionKey == shownSessionKey) {
                return EmbeddedFullscreenChromeDecision.REVEAL;
            }
            if (!controlsLocked && !persistentControlsRequested || readySessionKey != shownSessionKey || width <= 0 || height <= 0 || hostViewportReady || width > height) {
                return EmbeddedFullscreenChromeDecision.WAIT;
            }
            return EmbeddedFullscreenChromeDecision.ABORT;
        }
        return EmbeddedFullscreenChromeDecision.CANCEL;
    }

    /**
     * Phones, whose smallest width is under 600 dp, turn to landscape for fullscreen; tablets keep
     * the orientation they are in.
     */
    public static final boolean shouldRequestLandscapeForFullscreen(int sdkInt, int smallestWidthDp) {
        return smallestWidthDp > 0 && smallestWidthDp < 600;
    }

    public static final boolean shouldAutoHidePlayerControls(boolean controlsVisible, boolean controlsLocked, boolean sheetVisible, boolean gestureActive, boolean isPlaying, boolean hasError) {
        return controlsVisible && !controlsLocked && !sheetVisible && !gestureActive && isPlaying && !hasError;
    }

    public static final boolean shouldExposeObscuredEmbeddedHost(boolean hostObscuredByHigherContent, boolean hostVisible, boolean videoFullscreen) {
        return hostObscuredByHigherContent && hostVisible && !videoFullscreen;
    }

    /**
     * Reuse needs a live player that is not being released and the same media id; a null active id
     * always means no reuse.
     */
    public static final boolean shouldReuseEmbeddedPlayerForMediaSwap(boolean hasPlayer, boolean playerBeingReleased, Long activeMediaId, long nextMediaId) {
        return hasPlayer && !playerBeingReleased && activeMediaId != null && activeMediaId.longValue() == nextMediaId;
    }
}
