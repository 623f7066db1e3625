/*
 * Turns key events into value changes for a ranged float control. When m03.s yields 2, recognised
 * keys compute a new value from currentValue and the range and pass it to onValueChange. When it
 * yields 1, the same keys only trigger onKeyRelease. The returned Boolean tells the caller whether
 * the event was handled.
 */
package com.jp.runtime.shell.internal;

import android.view.KeyEvent;

public final class SliderKeyHandler implements nm0 {
    public final float currentValue;
    public final boolean enabled;
    public final lm0 onKeyRelease;
    public final nm0 onValueChange;
    public final zr range;
    public final boolean reversed;

    public SliderKeyHandler(boolean enabled, nm0 onValueChange, zr range, boolean reversed, float currentValue, lm0 onKeyRelease) {
        this.enabled = enabled;
        this.onValueChange = onValueChange;
        this.range = range;
        this.reversed = reversed;
        this.currentValue = currentValue;
        this.onKeyRelease = onKeyRelease;
    }

    @Override
    public final Object invoke(Object obj) {
        // The incoming object must be an hz0; its field a holds the KeyEvent.
        KeyEvent keyEvent = ((hz0) obj).a;
        // Returns false when disabled or when there is no value callback, so the event is not
        // consumed.
        if (!this.enabled) {
            return Boolean.FALSE;
        }
        nm0 onValueChange = this.onValueChange;
        if (onValueChange == null) {
            return Boolean.FALSE;
        }
        int eventType = m03.s(keyEvent);
        boolean handled = true;
        if (eventType == 2) {
            zr valueRange = this.range;
            float end = valueRange.b;
            float start = valueRange.a;
            // one step is a hundredth of the range
            float step = Math.abs(end - start) / 100.0f;
            float direction = this.reversed ? -1.0f : 1.0f;
            long key = ArrangementHolder.c(keyEvent.getKeyCode());
            // gz0.d and gz0.g add direction times step, while gz0.e and gz0.f subtract it; each
            // result is passed through FloatClamp.g with the range.
            if (gz0.a(key, gz0.d)) {
                onValueChange.invoke(FloatClamp.g((direction * step) + this.currentValue, valueRange));
            } else if (gz0.a(key, gz0.e)) {
                onValueChange.invoke(FloatClamp.g(this.currentValue - (direction * step), valueRange));
            } else if (gz0.a(key, gz0.g)) {
                onValueChange.invoke(FloatClamp.g((direction * step) + this.currentValue, valueRange));
            } else if (gz0.a(key, gz0.f)) {
                onValueChange.invoke(FloatClamp.g(this.currentValue - (direction * step), valueRange));
            } else if (gz0.a(key, gz0.m)) {
                // gz0.m and gz0.n jump straight to the range start and end, ignoring direction and
                // currentValue.
                onValueChange.invoke(Float.valueOf(start));
            } else if (gz0.a(key, gz0.n)) {
                onValueChange.invoke(Float.valueOf(valueRange.b));
            } else if (gz0.a(key, gz0.o)) {
                // gz0.o and gz0.p move by step times FloatClamp.e(10, 1, 10) and do not use
                // direction, so reversed does not flip them.
                onValueChange.invoke(FloatClamp.g(this.currentValue - (FloatClamp.e(10, 1, 10) * step), valueRange));
            } else if (gz0.a(key, gz0.p)) {
                onValueChange.invoke(FloatClamp.g((FloatClamp.e(10, 1, 10) * step) + this.currentValue, valueRange));
            } else {
                handled = false;
            }
        } else {
            // Any event type other than 1 or 2 is reported as unhandled.
            if (eventType != 1) {
                return Boolean.FALSE;
            }
            long key = ArrangementHolder.c(keyEvent.getKeyCode());
            // Recognises exactly the same eight keys as the branch above, so onKeyRelease runs
            // only for keys that also change the value.
            handled = gz0.a(key, gz0.d) || gz0.a(key, gz0.e) || gz0.a(key, gz0.g) || gz0.a(key, gz0.f) || gz0.a(key, gz0.m) || gz0.a(key, gz0.n) || gz0.a(key, gz0.o) || gz0.a(key, gz0.p);
            if (handled) {
                lm0 onKeyRelease = this.onKeyRelease;
                if (onKeyRelease != null) {
                    onKeyRelease.invoke();
                }
            }
        }
        return Boolean.valueOf(handled);
    }
}
