/*
 * Float x/y position plus integer width and height, compared by value.
 */
package com.jp.runtime.shell

data class EmbeddedHostFrame(
    val x: Float,
    val y: Float,
    val width: Int,
    val height: Int
)
