/*
 * Holds the fixed colors of the shorts screens as named slots, so callers pick a color by its
 * role, such as media surface, overlay, text, brand or scrim, rather than by its value.
 */
package com.jp.runtime.shorts

import androidx.compose.ui.graphics.Color

/**
 * 短剧内部视觉语义槽位。
 */
object ShortsDesign {
    val surfaceMedia = Color.Black
    val surfaceOverlay = Color(0xFF26262A)
    val surfaceAction = Color(0xE626262A)
    val textPrimary = Color(0xFFE1E1E1)
    val textSecondary = Color(0xFF9E9EA6)
    val textOnMedia = Color.White
    val brandDefault = Color(0xFFE5322D)
    val accentPremium = Color(0xFFE8C766)
    val scrim = Color(0xB8000000)
    val scrimStrong = Color(0xE6000000)
    val transparent = Color.Transparent
}
