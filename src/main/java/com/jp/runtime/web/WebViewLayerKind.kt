package com.jp.runtime.web

/** The layer a WebView draws its content in: none, or a hardware layer. */
enum class WebViewLayerKind {
    NONE,
    HARDWARE,
}
