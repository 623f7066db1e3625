package com.jp.runtime.web

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.jp.runtime.shell.internal.ConfigureWindowTask
import com.jp.runtime.shell.internal.DecorViewHolder
import com.jp.runtime.shell.internal.InsetsApi26Controller
import com.jp.runtime.shell.internal.InsetsApi30Controller
import com.jp.runtime.shell.internal.InsetsApi35Controller
import com.jp.runtime.shell.internal.InsetsLegacyController
import com.jp.runtime.shell.internal.WindowProbeView
import com.jp.runtime.shell.internal.WindowStyleApi26
import com.jp.runtime.shell.internal.WindowStyleApi28
import com.jp.runtime.shell.internal.WindowStyleApi29
import com.jp.runtime.shell.internal.WindowStyleApi30
import com.jp.runtime.shell.internal.WindowStyleApi35
import com.jp.runtime.shell.internal.WindowStyleCache
import com.jp.runtime.shell.internal.WindowStyleHelper
import com.jp.runtime.shell.internal.WindowStyleLegacy
import com.jp.runtime.shell.internal.gj2
import com.jp.runtime.shell.internal.lr1
import com.jp.runtime.shell.internal.ou
import com.jp.runtime.shell.internal.si2
import com.jp.runtime.shell.internal.sr1
import com.tencent.shadow.core.runtime.ShadowActivity

/**
 * 0xFF121212 exceeds Int.MAX_VALUE as a Long; toInt() wraps it to -15592942, keeping the FF alpha
 * byte, so the color is fully opaque.
 */
internal const val RUNTIME_BACKGROUND_COLOR = 0xFF121212.toInt()

internal fun applyRuntimeWindowMode(activity: ou, mode: RuntimeWindowMode) {
    lr1.u((activity as ShadowActivity).window, false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        (activity as ShadowActivity).window.attributes = (activity as ShadowActivity).window.attributes.apply {
            // The ALWAYS cutout mode only exists from API 30; API 28–29 fall back to SHORT_EDGES.
            layoutInDisplayCutoutMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
        }
    }
    val window = (activity as ShadowActivity).window
    val decorViewHolder = DecorViewHolder((activity as ShadowActivity).window.decorView)
    // Checks run newest SDK first, so the first matching branch wins.
    val controller: sr1 = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> InsetsApi35Controller(window, decorViewHolder)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> InsetsApi30Controller(window, decorViewHolder)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> InsetsApi26Controller(window, decorViewHolder)
        else -> InsetsLegacyController(window, decorViewHolder)
    }
    controller.t(false)
    controller.s(false)
    if (mode == RuntimeWindowMode.MEDIA_IMMERSIVE) {
        controller.x()
        controller.p()
    } else {
        controller.y()
    }
}

internal fun ou.configureRuntimeWindow(
    mode: RuntimeWindowMode = RuntimeWindowMode.CONTENT,
) {
    (this as ShadowActivity).window.clearFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_DIM_BEHIND,
    )
    (this as ShadowActivity).window.setBackgroundDrawable(ColorDrawable(RUNTIME_BACKGROUND_COLOR))
    // These contrast properties exist only from API 29; turning them off stops the system drawing
    // its own scrim behind the bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        (this as ShadowActivity).window.isStatusBarContrastEnforced = false
        (this as ShadowActivity).window.isNavigationBarContrastEnforced = false
    }
    val statusBarStyle = gj2(si2(1))
    val navigationBarStyle = gj2(si2(1))
    val previousHelper = WindowStyleCache.helper
    val decorView = (this as ShadowActivity).window.decorView
    // The helper is cached in WindowStyleCache, so the SDK choice is made only on the first call
    // and reused afterwards.
    val helper = previousHelper ?: when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> WindowStyleApi35()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> WindowStyleApi30()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> WindowStyleApi29()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> WindowStyleApi28()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> WindowStyleApi26()
        else -> WindowStyleLegacy()
    }.also { WindowStyleCache.helper = it }
    val applyBars = ConfigureWindowTask(helper, statusBarStyle, navigationBarStyle, this, decorView, 1)
    val root = decorView as ViewGroup
    // Add a single hidden probe view, unless a child already carries a helper tag
    var index = 0
    while (true) {
        if (index >= root.childCount) {
            WindowProbeView(applyBars, root.context).also {
                it.tag = helper
                // GONE with willNotDraw means the probe takes no layout space and draws nothing.
                it.visibility = View.GONE
                it.setWillNotDraw(true)
                root.addView(it)
            }
            break
        }
        // Within childCount a null child is not expected; it throws instead of being skipped.
        val child = root.getChildAt(index++) ?: throw IndexOutOfBoundsException()
        if (child.tag is WindowStyleHelper) break
    }
    // Bars are styled once right away, not only through the probe.
    applyBars.run()
    helper.applyTo((this as ShadowActivity).window)
    applyRuntimeWindowMode(this, mode)
}
