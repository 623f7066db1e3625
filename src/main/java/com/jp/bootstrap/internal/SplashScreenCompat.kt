/*
 * Wraps the androidx SplashScreen of one activity. install must run before either setter, because
 * both use the lateinit splash and throw UninitializedPropertyAccessException before it.
 */
package com.jp.bootstrap.internal

import android.app.Activity
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/** The launch splash of androidx core-splashscreen; it picks the platform splash on Android 12+ itself. */
open class SplashScreenCompat(private val activity: Activity) {
    private lateinit var splash: SplashScreen

    fun install() {
        splash = activity.installSplashScreen()
    }

    fun setKeepOnScreenCondition(condition: SplashScreen.KeepOnScreenCondition) =
        splash.setKeepOnScreenCondition(condition)

    fun setOnExitAnimationListener(listener: SplashScreen.OnExitAnimationListener) =
        splash.setOnExitAnimationListener(listener)
}

/**
 * Adds nothing to the base class and behaves exactly like it.
 */
class SplashScreenCompatApi31(activity: Activity) : SplashScreenCompat(activity)
