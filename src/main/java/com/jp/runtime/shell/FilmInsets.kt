/*
 * Four edge insets that default to zero; NONE is the shared all-zero instance.
 */
package com.jp.runtime.shell

data class FilmInsets(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0
) {
    companion object {
        val NONE = FilmInsets()
    }
}
