/*
 * Immutable integer width and height pair with value equality.
 */
package com.jp.runtime.shell

internal data class FilmPictureBox(
    val width: Int,
    val height: Int
)
