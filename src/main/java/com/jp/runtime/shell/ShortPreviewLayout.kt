/*
 * Direction multipliers for the front and standby views, plus standby visibility.
 */
package com.jp.runtime.shell

data class ShortPreviewLayout(
    val frontOffsetMultiplier: Int,
    val standbyOffsetMultiplier: Int,
    val standbyVisible: Boolean,
)
