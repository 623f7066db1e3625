/*
 * Immutable snapshot of thirteen Boolean flags and one Int playback state, all constructor-only,
 * so two snapshots are equal exactly when every value matches.
 */
package com.jp.runtime.shell

/**
 * No property has a default, so each caller must supply every flag explicitly.
 */
data class EmbeddedChromeInputs(
    val controlsVisible: Boolean,
    val controlsLocked: Boolean,
    val gestureActive: Boolean,
    val episodeSheetOpen: Boolean,
    val lineSheetOpen: Boolean,
    val castDrawerOpen: Boolean,
    val playerPanelOpen: Boolean,
    val composeFullscreen: Boolean,
    val hasOnlinePlayer: Boolean,
    val offlineUiActive: Boolean,
    val composeIsPlaying: Boolean,
    val composePlaybackState: Int,
    val composePlaybackError: Boolean,
    val offlinePlaying: Boolean,
)
