/*
 * Danmaku display and sending settings; every field has a default, so DanmakuLook() with no
 * arguments gives the baseline look.
 */
package com.jp.runtime.shell

data class DanmakuLook(
    val opacity: Float = 0.7f,
    val fontSize: Int = 18,
    val speed: Float = 10f,
    val area: String = "quarter",
    val scroll: Boolean = true,
    val top: Boolean = true,
    val bottom: Boolean = true,
    val antiOverlap: Boolean = true,
    val sendMode: String = "scroll",
    val sendColor: String = "#FFFFFF",
    val externalVisible: Boolean = true
)
