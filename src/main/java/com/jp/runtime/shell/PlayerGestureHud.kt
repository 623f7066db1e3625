/*
 * Carries what a gesture overlay displays: kind, label, progress and direction.
 */
package com.jp.runtime.shell

internal data class PlayerGestureHud(
    val kind: PlayerGestureHudKind,
    val label: String,
    val progress: Float = 0f,
    val direction: Int = 0,
)
