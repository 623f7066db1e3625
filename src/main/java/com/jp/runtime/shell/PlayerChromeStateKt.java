/*
 * Derives what the embedded player chrome shows from a snapshot of EmbeddedChromeInputs, choosing
 * between the offline and online player paths. It feeds
 * PlayerChromePolicyKt.shouldAutoHidePlayerControls for the auto-hide flag.
 */
package com.jp.runtime.shell;

public final class PlayerChromeStateKt {
    /**
     * When the offline UI is active, its playing flag alone decides the result. Otherwise an
     * online player must exist, report playing, not be in playback state 2 and have no error.
     */
    public static final boolean deriveEmbeddedActivelyPlaying(EmbeddedChromeInputs inputs) {
        if (inputs.getOfflineUiActive()) {
            return inputs.getOfflinePlaying();
        }
        return inputs.getHasOnlinePlayer() && inputs.getComposeIsPlaying() && inputs.getComposePlaybackState() != 2
                && !inputs.getComposePlaybackError();
    }

    /**
     * The spinner shows only for a live player that is buffering: PREPARING before the player is
     * ready, REBUFFERING once ready in state 2, and HIDDEN for any other state.
     */
    public static final EmbeddedBufferingPhase deriveEmbeddedBufferingPhase(boolean hasPlayer, boolean playerBeingReleased, boolean composeIsBuffering, boolean playerReady, int playbackState) {
        if (hasPlayer && !playerBeingReleased && composeIsBuffering) {
            if (!playerReady) {
                return EmbeddedBufferingPhase.PREPARING;
            }
            if (playbackState == 2) {
                return EmbeddedBufferingPhase.REBUFFERING;
            }
            return EmbeddedBufferingPhase.HIDDEN;
        }
        return EmbeddedBufferingPhase.HIDDEN;
    }

    public static final EmbeddedChromeLayout deriveEmbeddedChromeLayout(EmbeddedChromeInputs inputs) {
        boolean sheetVisible = inputs.getEpisodeSheetOpen() || inputs.getLineSheetOpen() || inputs.getCastDrawerOpen() || inputs.getPlayerPanelOpen();
        boolean hasPlayer = inputs.getHasOnlinePlayer() || inputs.getOfflineUiActive();
        // Controls count as hidden only when they are neither visible nor locked and no sheet or
        // panel is open.
        boolean hideControls = !inputs.getControlsVisible() && !inputs.getControlsLocked() && !sheetVisible;
        boolean deriveEmbeddedActivelyPlaying = deriveEmbeddedActivelyPlaying(inputs);
        // The layout flags in argument order: any sheet open; controls hidden with an online
        // player; controls hidden offline; controls shown with any player; hidden online controls
        // outside fullscreen; auto-hide allowed; actively playing.
        EmbeddedChromeLayout layout2 = new EmbeddedChromeLayout(sheetVisible, hideControls && inputs.getHasOnlinePlayer(), hideControls && inputs.getOfflineUiActive(), (inputs.getControlsVisible() || inputs.getControlsLocked()) && hasPlayer, !inputs.getComposeFullscreen() && hideControls && inputs.getHasOnlinePlayer(), PlayerChromePolicyKt.shouldAutoHidePlayerControls(inputs.getControlsVisible(), inputs.getControlsLocked(), sheetVisible, inputs.getGestureActive(), deriveEmbeddedActivelyPlaying, inputs.getComposePlaybackError()), deriveEmbeddedActivelyPlaying);
        return layout2;
    }
}
