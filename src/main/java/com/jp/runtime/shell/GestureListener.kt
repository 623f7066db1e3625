/*
 * Turns gesture-detector callbacks into player actions. A single tap calls the supplied callback.
 * A double tap runs the action chosen from the tap's x and the layer width, then shows a skip
 * badge that clears on a timer. A long press starts either a repeating rewind or a temporary
 * speed-up. The tracker, HUD state, handler and session are shared with the composable's touch
 * filter, which restores speed, stops the rewind and clears the HUD when the finger lifts.
 */
package com.jp.runtime.shell

import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal class GestureListener(
    private val onSingleTap: () -> Unit,
    private val gesturesEnabled: Boolean,
    private val tracker: PlayerGestureTracker,
    private val adapter: PlayerGestureAdapter,
    private val handler: Handler,
    private val clearHud: Runnable,
    private val hud: MutableState<PlayerGestureHud?>,
    private val activity: ComponentActivity,
    private val onGestureActiveChange: (Boolean) -> Unit,
    private val rewindTicker: RewindTicker,
    private val session: PlayerGestureSession,
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean = true
    /**
     * Not gated by gesturesEnabled, so taps still reach the caller when gestures are off.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        onSingleTap()
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (!gesturesEnabled) return true
        val action = resolvePlayerDoubleTapAction(e.x, tracker.width)
        val feedback = applyPlayerDoubleTapAction(adapter, action)
        hud.value = feedback?.let {
            PlayerGestureHud(
                kind = PlayerGestureHudKind.SKIP,
                label = it.label,
                direction = it.direction,
            )
        }
        // A play/pause toggle yields no feedback, so the HUD is nulled and any queued clear is
        // dropped with it.
        if (feedback == null) {
            handler.removeCallbacks(clearHud)
        }
        if (shouldShowPlayerDoubleTapHud(action) && hud.value != null) {
            // Removing before posting restarts the 650 ms timer, so repeated double taps keep the
            // badge up.
            handler.removeCallbacks(clearHud)
            handler.postDelayed(clearHud, 650)
        }
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        if (!gesturesEnabled) return
        // A swipe already chose a mode for this touch, so a long press must not take over.
        if (tracker.mode != PlayerGestureMode.NONE) return
        if (!adapter.isPlaying) return
        // The preference defaults to true; with width 1000, a press at x ≤ 240 rewinds.
        val longPressRewind = activity.playerGesturePreferences().getBoolean("left_long_press_rewind", true)
        // Long press on the left edge rewinds instead of speeding up.
        val shouldRewind = longPressRewind && e.x <= tracker.width * 0.24f
        onGestureActiveChange(true)
        if (shouldRewind) {
            tracker.mode = PlayerGestureMode.LONG_PRESS_REWIND
            hud.value = PlayerGestureHud(
                kind = PlayerGestureHudKind.SKIP,
                label = "长按快退中",
                direction = -1,
            )
            // Drop any queued tick first so run() starts the only tick chain.
            handler.removeCallbacks(rewindTicker)
            rewindTicker.run()
        } else {
            val speed = activity.playerLongPressSpeed()
            // A new long press overrides a locked speed. ACTION_DOWN stored the pre-lock speed as
            // baseSpeed, so lifting returns to that speed.
            if (session.lockedSpeed != null) session.lockedSpeed = null
            tracker.mode = PlayerGestureMode.LONG_PRESS_SPEED
            tracker.speedLocked = false
            adapter.setPlaybackSpeed(speed)
            hud.value = PlayerGestureHud(
                kind = PlayerGestureHudKind.SPEED,
                label = "${speed}x 倍速中",
            )
        }
    }
}
