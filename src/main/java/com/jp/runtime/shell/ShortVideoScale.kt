/*
 * Holds a pair of x and y scale factors as floats.
 */
package com.jp.runtime.shell

data class ShortVideoScale(
    val x: Float,
    val y: Float,
)
