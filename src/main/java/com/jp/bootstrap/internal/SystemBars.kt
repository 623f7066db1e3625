package com.jp.bootstrap.internal

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

/** Tells whether the resources are in night mode (lambda 12 of the merged set). */
class DarkModeDetector(private val id: Int) : (Resources) -> Boolean {
    override fun invoke(resources: Resources): Boolean {
        check(id == 12) { "Unknown lambda $id" }
        return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
}

/** A transparent system bar whose icons follow the night mode that the detector reports. */
class BarStyle(detector: (Resources) -> Boolean) {
    val style = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT, detector)
}

/** Edge-to-edge set-up of one API level: the display cutout mode that goes with it. */
open class SystemBarsImpl(private val cutoutMode: Int?) {
    fun applyCutoutMode(window: Window) {
        val mode = cutoutMode ?: return
        window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = mode }
    }
}

class SystemBarsImplApi35 : SystemBarsImpl(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
class SystemBarsImplApi30 : SystemBarsImpl(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
class SystemBarsImplApi29 : SystemBarsImpl(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
class SystemBarsImplApi28 : SystemBarsImpl(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
class SystemBarsImplApi26 : SystemBarsImpl(null)
class SystemBarsImplBase : SystemBarsImpl(null)

/** The set-up picked for this process. */
object SystemBarsSupport {
    @JvmStatic var impl: SystemBarsImpl? = null
}

/** Applies the edge-to-edge bars to the activity's window. */
class SystemBarsApplier(
    private val impl: SystemBarsImpl,
    private val statusBarStyle: BarStyle,
    private val navigationBarStyle: BarStyle,
    private val activity: ComponentActivity,
    private val decorView: View,
    private val unused: Int,
) : Runnable {
    override fun run() {
        activity.enableEdgeToEdge(statusBarStyle.style, navigationBarStyle.style)
        impl.applyCutoutMode(activity.window)
    }
}

/** A hidden child of the decor view that applies the bars again when the configuration changes. */
class SystemBarsHostView(private val applyBars: Runnable, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        applyBars.run()
    }
}
