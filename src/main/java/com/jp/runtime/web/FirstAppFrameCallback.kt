package com.jp.runtime.web

import android.webkit.WebView

internal class FirstAppFrameCallback(
    private val runtime: TrustedLocalWebRuntime,
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        // Fires the listener at most once per runtime and never after destroy.
        if (runtime.destroyed || runtime.firstAppFrameVisible) return
        runtime.firstAppFrameVisible = true
        runtime.onFirstAppFrameVisible?.invoke()
    }
}
