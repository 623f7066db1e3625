/*
 * Horizontal and vertical scale factors held together as one value.
 */
package com.jp.runtime.shell

internal data class FilmContainScale(
    val scaleX: Float,
    val scaleY: Float
)
