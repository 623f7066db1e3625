/*
 * Sets up an activity window to draw edge to edge, with light icons on dark system bars and a dark
 * background. configureRuntimeWindow clears legacy window flags, sets the background, turns off
 * contrast scrims and enables edge to edge. It then calls applyRuntimeWindowMode, which lets
 * content extend under the bars and display cutouts and shows or hides the system bars by mode.
 * applyRuntimeWindowMode can also be called on its own to switch modes later.
 */
package com.jp.runtime.web

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal const val RUNTIME_BACKGROUND_COLOR = 0xFF121212.toInt()

internal fun applyRuntimeWindowMode(activity: ComponentActivity, mode: RuntimeWindowMode) {
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        activity.window.attributes = activity.window.attributes.apply {
            // On R and later, content may extend into cutouts on any edge. On P and Q, SHORT_EDGES
            // limits this to cutouts on the short edges.
            layoutInDisplayCutoutMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
        }
    }
    val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
    // Setting false keeps light icons, which stay readable on the dark background.
    controller.isAppearanceLightStatusBars = false
    controller.isAppearanceLightNavigationBars = false
    if (mode == RuntimeWindowMode.MEDIA_IMMERSIVE) {
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars reappear for a while after a swipe from the screen edge.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

internal fun ComponentActivity.configureRuntimeWindow(
    mode: RuntimeWindowMode = RuntimeWindowMode.CONTENT,
) {
    // Clears these flags so that leftover translucent, fullscreen or dimming settings do not
    // interfere with the edge-to-edge setup below.
    window.clearFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_DIM_BEHIND,
    )
    window.setBackgroundDrawable(ColorDrawable(RUNTIME_BACKGROUND_COLOR))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }
    // Dark bars on a transparent scrim, whatever the system's night mode.
    enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
    // This runs after enableEdgeToEdge, so its bar appearance and visibility settings are applied
    // last.
    applyRuntimeWindowMode(this, mode)
}
