/*
 * Holds the speed locked during a player gesture, together with the base speed that was in effect
 * when it was locked.
 */
package com.jp.runtime.shell;

import androidx.compose.runtime.MutableState;
import com.jp.runtime.shell.internal.ComposeStateFactory;

final class PlayerGestureSession {
    private float lockedBaseSpeed;
    /**
     * Kept in Compose state, so reading it recomposes on change; null means no locked speed.
     * lockedBaseSpeed is a plain field and triggers no recomposition.
     */
    private final MutableState lockedSpeedState;

    public PlayerGestureSession() {
        super();
        this.lockedSpeedState = ComposeStateFactory.mutableStateOf(null);
        this.lockedBaseSpeed = 1.0f;
    }

    public final float getLockedBaseSpeed() {
        return this.lockedBaseSpeed;
    }

    public final Float getLockedSpeed() {
        return (Float) this.lockedSpeedState.getValue();
    }

    public final void setLockedBaseSpeed(float lockedBaseSpeed) {
        this.lockedBaseSpeed = lockedBaseSpeed;
    }

    public final void setLockedSpeed(Float lockedSpeed) {
        this.lockedSpeedState.setValue(lockedSpeed);
    }
}
