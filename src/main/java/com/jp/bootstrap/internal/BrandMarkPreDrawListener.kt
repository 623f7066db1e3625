package com.jp.bootstrap.internal

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.jp.bootstrap.MainActivity

/** Releases the system splash once the brand mark is laid out and about to be drawn. */
class BrandMarkPreDrawListener(
    private val mark: ImageView,
    private val activity: MainActivity,
    private val root: View,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (mark.drawable == null || mark.width == 0) return true
        activity.brandSplashReady.set(true)
        root.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
