/*
 * Tracks a window brightness set by the player and hands back the value the caller must write to
 * the window, with null meaning leave it. apply records the origin and the applied value. The
 * other methods compare the window's current value with those two to detect an outside change, and
 * on one they clear the state. Expected order: apply, then any suspend/resume pairs, then restore.
 */
package com.jp.runtime.shell

// Player-local brightness override of the window.
//
// The override is either ACTIVE (a gesture applied a value) or SUSPENDED (the player went to the
// background and the original value was handed back). While suspended, the applied value is kept so it
// can be retaken on foreground.
class PlayerBrightnessOverride {
    private var original: Float? = null
    private var applied: Float? = null
    private var suspended = false
    // System brightness observed when the override became active; null when it could not be read.
    private var systemBrightnessAtGesture: Int? = null

    // Apply an in-player gesture. The origin is captured only when the current value is not our own
    // last applied value.
    fun apply(from: Float, to: Float, systemBrightnessAtGesture: Int? = null): Boolean {
        // Returns false while suspended, so no gesture changes state before the resume; an
        // unchanged value is a no-op.
        if (suspended || from == to) return false
        // Captured only on the first gesture of an active run; later gestures keep that reading.
        if (!active) this.systemBrightnessAtGesture = systemBrightnessAtGesture
        // Example: a gesture 0.3→0.5 sets the origin to 0.3. A following 0.5→0.7 keeps 0.3 because
        // 0.5 equals applied. Had the window been set to 0.6 elsewhere, 0.6 would become the
        // origin.
        if (from != applied) original = from
        applied = to
        return true
    }

    val active: Boolean get() = applied != null

    // A manual system brightness change drops the override unless the system value still equals the
    // value observed at the gesture. Returns the value to restore, if any.
    fun onSystemBrightnessChanged(current: Float, manual: Boolean, brightnessAtEvent: Int?): Float? {
        // Non-manual changes and unreadable values never drop the override.
        if (!manual || brightnessAtEvent == null) return null
        // If no reading was captured at the gesture, any known reading differs and triggers
        // restore.
        if (brightnessAtEvent == systemBrightnessAtGesture) return null
        return restore(current)
    }

    // Clears the override. Returns the origin only when not suspended and the current value is still
    // our last applied value; otherwise null.
    fun restore(current: Float): Float? {
        // Exact float comparison: any outside change to the window makes the result null.
        val result = if (suspended || current != applied) null else original
        original = null
        applied = null
        suspended = false
        systemBrightnessAtGesture = null
        return result
    }

    // Going to the background: returns the origin to apply and marks the override suspended. If the
    // value was changed elsewhere, the override is cleared instead.
    fun suspendForBackground(current: Float): Float? {
        if (!active || suspended) return null
        if (current != applied) return restore(current)
        suspended = true
        return original
    }

    // Coming to the foreground: returns the applied value to re-push when the window is still at the
    // origin; otherwise the override is cleared and null is returned.
    fun resumeFromBackground(current: Float): Float? {
        if (!suspended) return null
        // Example: origin 0.3, applied 0.7. suspendForBackground(0.7) returns 0.3, then
        // resumeFromBackground(0.3) returns 0.7. A current value of 0.4 would clear the override
        // and return null.
        if (current == original) {
            suspended = false
            return applied
        }
        restore(current)
        return null
    }
}
