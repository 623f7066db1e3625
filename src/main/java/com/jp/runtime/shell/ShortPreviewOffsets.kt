/*
 * Vertical pixel offsets for the front and standby views in preview.
 */
package com.jp.runtime.shell

data class ShortPreviewOffsets(
    val frontOffsetY: Float,
    val standbyOffsetY: Float,
)
