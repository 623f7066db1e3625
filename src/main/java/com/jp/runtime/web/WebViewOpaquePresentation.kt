package com.jp.runtime.web

/**
 * WebView を不透明に表示するための背景色、コンテンツのレイヤー種別、親いっぱいに広げるかどうかの指定です。
 */
data class WebViewOpaquePresentation(
    val backgroundColor: Int,
    val contentLayer: WebViewLayerKind,
    val matchParent: Boolean,
)
