package com.jp.runtime.web

/**
 * WebView を不透明に表示するための背景色、レイヤー種別、フォースダーク無効化の指定です。
 */
data class WebViewOpaquePresentation(
    val backgroundColor: Int,
    val layerKind: WebViewLayerKind,
    val disableForceDark: Boolean,
)
