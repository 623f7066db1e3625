/*
 * Label text and integer direction for a double-tap feedback indicator.
 */
package com.jp.runtime.shell

data class PlayerDoubleTapFeedback(
    val label: String,
    val direction: Int
)
