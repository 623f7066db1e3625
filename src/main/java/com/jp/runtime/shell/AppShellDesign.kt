/*
 * Holds the shell's fixed dark palette on one object: Compose code uses the Color values, and code
 * that needs plain ints uses the Argb constants, which match their Color values except for the
 * scrim.
 */
package com.jp.runtime.shell

import androidx.compose.ui.graphics.Color

/**
 * Dark palette. Colors are Compose colors (Java reads them as packed longs through the
 * `get*_0d7_KjU` getters), and some are also given as plain ARGB ints.
 */
object AppShellDesign {
    @get:JvmName("getSurfaceBase_0d7_KjU")
    val surfaceBase = Color(0xff121212)
    /**
     * toInt() keeps the low 32 bits of the Long literal, so an alpha of 0xff gives a negative Int,
     * the form Android uses for packed ARGB colors.
     */
    const val surfaceBaseArgb = 0xff121212.toInt()

    @get:JvmName("getSurfaceRaised_0d7_KjU")
    val surfaceRaised = Color(0xff1c1c1e)

    @get:JvmName("getSurfaceMedia_0d7_KjU")
    val surfaceMedia = Color.Black

    @get:JvmName("getTextPrimary_0d7_KjU")
    val textPrimary = Color(0xffe1e1e1)
    const val textPrimaryArgb = 0xffe1e1e1.toInt()

    @get:JvmName("getTextSecondary_0d7_KjU")
    val textSecondary = Color(0xff9e9ea6)
    const val textSecondaryArgb = 0xff9e9ea6.toInt()

    @get:JvmName("getTextOnMedia_0d7_KjU")
    val textOnMedia = Color.White
    const val textOnMediaArgb = 0xFFFFFFFF.toInt()

    @get:JvmName("getBrandDefault_0d7_KjU")
    val brandDefault = Color(0xffe5322d)

    @get:JvmName("getAccentPremium_0d7_KjU")
    val accentPremium = Color(0xffe8c766)

    @get:JvmName("getMediaScrimStrong_0d7_KjU")
    val mediaScrimStrong = Color(0xcc000000)
    /**
     * Alpha 0xb8 is lighter than the 0xcc of mediaScrimStrong, so this int and that Color draw
     * different scrims.
     */
    const val mediaScrimArgb = 0xb8000000.toInt()
    /**
     * Zero packs alpha 0, so this color draws nothing.
     */
    const val mediaScrimTransparentArgb = 0

    @get:JvmName("getTransparent_0d7_KjU")
    val transparent = Color.Transparent
}
