package com.jp.runtime.web

/** Safe-area insets, including the IME bottom inset */
internal data class RuntimeSafeArea(
    val top: Int,
    val bottom: Int,
    val left: Int,
    val right: Int,
    val imeBottom: Int,
) {
    companion object {
        /**
         * Data class, so any instance with all five values zero equals this one.
         */
        val ZERO = RuntimeSafeArea(0, 0, 0, 0, 0)
    }
}
