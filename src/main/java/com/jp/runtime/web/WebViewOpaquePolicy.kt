/*
 * Chooses the WebView background color, content layer kind and sizing from a transparency flag and
 * the API level.
 */
package com.jp.runtime.web

import android.graphics.Color
import android.os.Build

internal const val LEGACY_PUNCH_BACKGROUND_COLOR = 0x01000000

/**
 * When transparent is true, opaqueBackgroundColor is used with no layer. Otherwise a hardware
 * layer is used, with Color.TRANSPARENT from Q on and LEGACY_PUNCH_BACKGROUND_COLOR below it.
 * matchParent is true in every case.
 */
internal fun webViewOpaquePresentation(
    transparent: Boolean,
    sdkInt: Int,
    opaqueBackgroundColor: Int = -0xEDEDEE,
): WebViewOpaquePresentation {
    if (transparent) {
        return WebViewOpaquePresentation(
            backgroundColor = opaqueBackgroundColor,
            contentLayer = WebViewLayerKind.NONE,
            matchParent = true,
        )
    }

    return if (sdkInt >= Build.VERSION_CODES.Q) {
        WebViewOpaquePresentation(
            backgroundColor = Color.TRANSPARENT,
            contentLayer = WebViewLayerKind.HARDWARE,
            matchParent = true,
        )
    } else {
        WebViewOpaquePresentation(
            backgroundColor = LEGACY_PUNCH_BACKGROUND_COLOR,
            contentLayer = WebViewLayerKind.HARDWARE,
            matchParent = true,
        )
    }
}
