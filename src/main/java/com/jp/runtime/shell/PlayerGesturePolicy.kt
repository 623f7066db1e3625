/*
 * Turns touch geometry into player gesture decisions. It decides which gesture a drag becomes and
 * what a double tap does, and computes the volume, brightness and seek target a drag produces.
 * Each calculation starts from the value at the start of the drag and adds the drag's delta to it.
 * Long-press speed is read from a private preferences file.
 */
package com.jp.runtime.shell

import android.content.Context
import android.content.SharedPreferences

const val PLAYER_GESTURE_PREFS = "jp_player_gestures"
const val PLAYER_LONG_PRESS_SPEED = "long_press_speed"
const val PLAYER_LEFT_LONG_PRESS_REWIND = "left_long_press_rewind"
const val PLAYER_LONG_PRESS_LOCK = "long_press_lock"
const val PLAYER_SKIP_INTRO_SECONDS = "skip_intro_seconds"
const val PLAYER_SKIP_OUTRO_SECONDS = "skip_outro_seconds"
const val PLAYER_DEFAULT_SKIP_SECONDS = 90
const val PLAYER_GESTURE_SEEK_RATIO = 1f
const val PLAYER_GESTURE_THRESHOLD_PX = 80

fun Context.playerGesturePreferences(): SharedPreferences {
    return getSharedPreferences(PLAYER_GESTURE_PREFS, Context.MODE_PRIVATE)
}

fun Context.playerLongPressSpeed(): Float {
    return playerGesturePreferences()
        .getFloat(PLAYER_LONG_PRESS_SPEED, 2f)
        .coerceIn(1.5f, 3f)
}

fun resolvePlayerGestureMode(
    deltaXPx: Float,
    deltaYPx: Float,
    startX: Float,
    viewWidth: Int,
    canAdjustBrightnessVolume: Boolean,
    thresholdPx: Float = PLAYER_GESTURE_THRESHOLD_PX.toFloat(),
): PlayerGestureMode {
    // A drag counts once either delta reaches the threshold, and when both deltas are equal it
    // becomes a seek.
    if (deltaXPx < thresholdPx && deltaYPx < thresholdPx) return PlayerGestureMode.NONE
    if (deltaXPx >= deltaYPx) return PlayerGestureMode.SEEK
    if (!canAdjustBrightnessVolume) return PlayerGestureMode.NONE
    return if (startX < viewWidth / 2f) PlayerGestureMode.BRIGHTNESS else PlayerGestureMode.VOLUME
}

fun resolvePlayerDoubleTapAction(tapX: Float, viewWidth: Int): PlayerDoubleTapAction {
    // With width 1000, a tap at 200 gives a ratio of 0.2 and seeks back, while a tap at 500
    // toggles playback.
    val ratio = tapX / viewWidth.coerceAtLeast(1)
    return when {
        ratio <= 0.22f -> PlayerDoubleTapAction.SEEK_BACK
        ratio >= 0.78f -> PlayerDoubleTapAction.SEEK_FORWARD
        else -> PlayerDoubleTapAction.TOGGLE_PLAYBACK
    }
}

fun shouldShowPlayerDoubleTapHud(action: PlayerDoubleTapAction): Boolean {
    return action != PlayerDoubleTapAction.TOGGLE_PLAYBACK
}

fun resolveGestureVolumeRatio(
    startVolume: Int,
    maxVolume: Int,
    deltaYPx: Float,
    viewHeight: Int,
): Float {
    val current = startVolume.toFloat() * 100f / maxVolume.coerceAtLeast(1)
    // A drag of one third of the view height spans 100%. Starting at 5 of 15 (33.3%), an upward
    // drag of 100px in a 1000px view adds 30, which gives 0.633.
    val delta = -deltaYPx * 3f * 100f / viewHeight.coerceAtLeast(1)
    return ((delta + current) / 100f).coerceIn(0f, 1f)
}

fun resolveGestureBrightness(
    startBrightness: Float,
    deltaYPx: Float,
    viewHeight: Int,
): Float {
    // An upward drag of the full view height raises brightness by 1.0, and the 0.01 floor keeps
    // the result above zero.
    return (startBrightness + (-deltaYPx) / viewHeight.coerceAtLeast(1)).coerceIn(0.01f, 1f)
}

fun resolveGestureSeekPositionMs(
    startPositionMs: Long,
    deltaXPx: Float,
    viewWidth: Int,
    durationMs: Long,
    seekRatio: Float = PLAYER_GESTURE_SEEK_RATIO,
): Long {
    if (durationMs <= 0L || viewWidth <= 0) return startPositionMs.coerceAtLeast(0L)
    val ratioFactor = seekRatio.coerceAtLeast(0.01f)
    // A drag of 250px across a 1000px view, in a 600000ms video with ratio 1, moves the position
    // forward by 150000ms.
    val targetMs = (deltaXPx * durationMs / viewWidth / ratioFactor + startPositionMs).toLong()
    return targetMs.coerceIn(0L, durationMs)
}

/**
 * The window's own brightness when it is set (0..1); otherwise the system setting (0..255) scaled
 * to 0.01..1; 0.5 when neither is known.
 */
fun resolveGestureBrightnessBaseline(windowBrightness: Float, systemBrightness: Int?): Float = when {
    windowBrightness in 0f..1f -> windowBrightness
    systemBrightness != null -> (systemBrightness / 255f).coerceIn(0.01f, 1f)
    else -> 0.5f
}
