/*
 * Keeps the activity window's screenBrightness attribute in step with a PlayerBrightnessOverride,
 * which decides whether and what to write. Each public method reads the window's layout attributes
 * and passes the current value to the matching override method. It writes a value back only when
 * the override returns non-null, or true in the case of apply. The system "screen_brightness"
 * setting is read only when a decision needs it, and any failed read becomes null instead of an
 * exception. The override is the only state shared between calls, and its active flag controls
 * whether system changes are followed at all.
 */
package com.jp.runtime.shell;

import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.jp.bootstrap.internal.Failure;
import android.app.Activity;
import kotlin.jvm.functions.Function1;

public final class PlayerWindowBrightness {
    public static final int $stable;
    private final Activity activity;
    /**
     * One override per instance holds all cross-call state; its getActive() decides both whether
     * apply queries the system setting and whether onSystemBrightnessChanged does anything.
     */
    private final PlayerBrightnessOverride windowOverride;

    static {
        $stable = 8;
    }

    public PlayerWindowBrightness(Activity activity) {
        super();
        this.activity = activity;
        this.windowOverride = new PlayerBrightnessOverride();
    }

    /**
     * Settings.System.getInt throws when the setting is absent; the Failure wrapper only marks
     * that outcome so the instanceof test can turn it into null for callers.
     */
    private final Integer systemBrightness() {
        Object result;
        try {
            result = Settings.System.getInt(this.activity.getContentResolver(), "screen_brightness");
        } catch (Throwable e) {
            result = new Failure(e);
        }

        return result instanceof Failure ? null : (Integer) result;
    }

    private final void updateWindow(Function1 transform) {
        Window window = this.activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        Float brightness = (Float) transform.invoke(attributes.screenBrightness);
        if (brightness != null) {
            attributes.screenBrightness = brightness.floatValue();
            window.setAttributes(attributes);
        }

    }

    /**
     * The system setting is read only when no override is active and the requested value differs
     * from the window's, so repeating the same value skips the settings query. If the override's
     * apply returns false, the window keeps its current value; otherwise the requested brightness
     * itself is written.
     */
    public final void apply(float brightness) {
        Window window = this.activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        float screenBrightness = attributes.screenBrightness;
        Integer systemBrightness = null;
        if (!this.windowOverride.getActive() && screenBrightness != brightness) {
            systemBrightness = this.systemBrightness();
        }

        Float target = brightness;
        if (!this.windowOverride.apply(screenBrightness, brightness, systemBrightness)) {
            target = null;
        }

        if (target != null) {
            attributes.screenBrightness = target.floatValue();
            window.setAttributes(attributes);
        }

    }

    /**
     * Values in [0, 1] are an explicit per-window brightness and are used as the baseline
     * directly. Anything outside, such as -1.0 (BRIGHTNESS_OVERRIDE_NONE, meaning follow the
     * system), makes the system setting the fallback passed along.
     */
    public final float current() {
        Window window = this.activity.getWindow();
        float screenBrightness = window.getAttributes().screenBrightness;
        Integer fallback;
        if (0.0F <= screenBrightness && screenBrightness <= 1.0F) {
            fallback = null;
        } else {
            fallback = this.systemBrightness();
        }

        return PlayerGesturePolicyKt.resolveGestureBrightnessBaseline(screenBrightness, fallback);
    }

    /**
     * Nothing happens without an active override, and a failed read of "screen_brightness_mode"
     * yields null and also skips the update.
     */
    public final void onSystemBrightnessChanged() {
        if (this.windowOverride.getActive()) {
            Object result;
            android.content.ContentResolver resolver;
            try {
                resolver = this.activity.getContentResolver();
                result = Settings.System.getInt(resolver, "screen_brightness_mode");
            } catch (Throwable e) {
                result = new Failure(e);
            }

            Integer mode;
            if (result instanceof Failure) {
                mode = null;
            } else {
                mode = (Integer) result;
            }

            // Only follow system changes while the system is in manual brightness mode
            if (mode != null && mode == 0) {
                Integer systemBrightness = this.systemBrightness();
                Window window = this.activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                PlayerBrightnessOverride windowOverride = this.windowOverride;
                Float brightness = windowOverride.onSystemBrightnessChanged(attributes.screenBrightness, true, systemBrightness);
                if (brightness != null) {
                    attributes.screenBrightness = brightness.floatValue();
                    window.setAttributes(attributes);
                }
            }
        }

    }

    /**
     * A null answer from the override leaves the window untouched.
     */
    public final void restore() {
        PlayerBrightnessOverride windowOverride = this.windowOverride;
        Window window = this.activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        Float brightness = windowOverride.restore(attributes.screenBrightness);
        if (brightness != null) {
            attributes.screenBrightness = brightness.floatValue();
            window.setAttributes(attributes);
        }

    }

    /**
     * The system re-sync runs first, and the attributes are fetched only afterwards, so the
     * override's resume decision sees any value that re-sync just wrote.
     */
    public final void resumeFromBackground() {
        this.onSystemBrightnessChanged();
        PlayerBrightnessOverride windowOverride = this.windowOverride;
        Window window = this.activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        Float brightness = windowOverride.resumeFromBackground(attributes.screenBrightness);
        if (brightness != null) {
            attributes.screenBrightness = brightness.floatValue();
            window.setAttributes(attributes);
        }

    }

    /**
     * The override receives the window's current value before backgrounding; a null answer leaves
     * the window as it is.
     */
    public final void suspendForBackground() {
        PlayerBrightnessOverride windowOverride = this.windowOverride;
        Window window = this.activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        Float brightness = windowOverride.suspendForBackground(attributes.screenBrightness);
        if (brightness != null) {
            attributes.screenBrightness = brightness.floatValue();
            window.setAttributes(attributes);
        }

    }
}
