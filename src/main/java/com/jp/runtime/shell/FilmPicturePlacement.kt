package com.jp.runtime.shell

/**
 * 视频画面层的整数像素布局结果。
 */
internal data class FilmPicturePlacement(
    val width: Int,
    val height: Int,
    val left: Int,
    val top: Int,
)
