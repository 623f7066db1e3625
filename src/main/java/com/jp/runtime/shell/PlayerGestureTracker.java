/*
 * Mutable holder for one gesture's starting point and baseline values: touch origin, view size,
 * and position, volume, brightness and speed at gesture start, plus the active mode and a pending
 * seek target. It does no validation; callers set and read the fields directly.
 */
package com.jp.runtime.shell;

final class PlayerGestureTracker {
    /**
     * Defaults to 0.5f until a caller stores the real starting brightness.
     */
    private float baseBrightness;
    /**
     * Playback position at gesture start, used together with pendingSeekMs for seek gestures.
     */
    private long basePosition;
    private float baseSpeed;
    private int baseVolume;
    /**
     * Width and height default to 1, not 0, so a ratio taken against either before the real size
     * is set cannot divide by zero.
     */
    private int height;
    /**
     * Starts as NONE; the setter accepts any value, including null.
     */
    private PlayerGestureMode mode;
    /**
     * Seek target held while a seek gesture is in progress, separate from basePosition.
     */
    private long pendingSeekMs;
    private boolean speedLocked;
    private float startX;
    private float startY;
    private int width;

    public PlayerGestureTracker() {
        super();
        this.width = 1;
        this.height = 1;
        this.baseSpeed = 1.0f;
        this.baseBrightness = 0.5f;
        this.mode = PlayerGestureMode.NONE;
    }

    public final float getBaseBrightness() {
        return this.baseBrightness;
    }

    public final long getBasePosition() {
        return this.basePosition;
    }

    public final float getBaseSpeed() {
        return this.baseSpeed;
    }

    public final int getBaseVolume() {
        return this.baseVolume;
    }

    public final int getHeight() {
        return this.height;
    }

    public final PlayerGestureMode getMode() {
        return this.mode;
    }

    public final long getPendingSeekMs() {
        return this.pendingSeekMs;
    }

    public final boolean getSpeedLocked() {
        return this.speedLocked;
    }

    public final float getStartX() {
        return this.startX;
    }

    public final float getStartY() {
        return this.startY;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setBaseBrightness(float baseBrightness) {
        this.baseBrightness = baseBrightness;
    }

    public final void setBasePosition(long basePosition) {
        this.basePosition = basePosition;
    }

    public final void setBaseSpeed(float baseSpeed) {
        this.baseSpeed = baseSpeed;
    }

    public final void setBaseVolume(int baseVolume) {
        this.baseVolume = baseVolume;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setMode(PlayerGestureMode mode) {
        this.mode = mode;
    }

    public final void setPendingSeekMs(long pendingSeekMs) {
        this.pendingSeekMs = pendingSeekMs;
    }

    public final void setSpeedLocked(boolean speedLocked) {
        this.speedLocked = speedLocked;
    }

    public final void setStartX(float startX) {
        this.startX = startX;
    }

    public final void setStartY(float startY) {
        this.startY = startY;
    }

    public final void setWidth(int width) {
        this.width = width;
    }
}
