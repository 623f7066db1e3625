/*
 * Immutable bundle of seven Boolean flags, compared by value as a data class.
 */
package com.jp.runtime.shell

/**
 * Every flag is required; none has a default.
 */
data class EmbeddedChromeLayout(
    val sheetsOpen: Boolean,
    val showOnlineGestureLayer: Boolean,
    val showOfflineGestureLayer: Boolean,
    val showControlsLayer: Boolean,
    val showMiniProgress: Boolean,
    val autoHideEligible: Boolean,
    val activelyPlaying: Boolean,
)
