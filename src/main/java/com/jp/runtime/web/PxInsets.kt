/*
 * Pixel insets for the four edges, each defaulting to zero.
 */
package com.jp.runtime.web

data class PxInsets(
    val top: Int = 0,
    val bottom: Int = 0,
    val left: Int = 0,
    val right: Int = 0,
)
