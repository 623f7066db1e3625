/*
 * Static helpers that route window-inset handling through View tags. dispatchApplyWindowInsets
 * hands insets to a listener stored under the animation-callback tag, and computeInsetsCompat runs
 * the platform computation on unwrapped insets and wraps the result. setWindowInsetsListener
 * installs an adapter as the platform listener unless the compat dispatch tag is present.
 */
package com.jp.runtime.shell.internal;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.jp.app.R;

public abstract class WindowInsetsCompatHelper {
    public static void dispatchApplyWindowInsets(WindowInsets windowInsets, View view) {
        View.OnApplyWindowInsetsListener onApplyWindowInsetsListener = (View.OnApplyWindowInsetsListener) view.getTag(R.id.tag_window_insets_animation_callback);
        if (onApplyWindowInsetsListener != null) {
            onApplyWindowInsetsListener.onApplyWindowInsets(view, windowInsets);
        }
    }

    public static InsetsCompat computeInsetsCompat(View view, InsetsCompat insetsCompat, Rect rect) {
        WindowInsets insets = insetsCompat.toWindowInsets();
        if (insets != null) {
            return InsetsCompat.wrap(view.computeSystemWindowInsets(insets, rect), view);
        }
        // With no platform insets to compute from, the rect is cleared and the input is returned
        // unchanged.
        rect.setEmpty();
        return insetsCompat;
    }

    public static void setWindowInsetsListener(View view, InsetsListener insetsListener) {
        InsetsListenerAdapter adapter;
        if (insetsListener != null) {
            adapter = new InsetsListenerAdapter(view, insetsListener);
        } else {
            adapter = null;
        }
        // Below API 30 the adapter is also stored as a tag, and clearing the listener stores null
        // there.
        if (Build.VERSION.SDK_INT < 30) {
            view.setTag(R.id.tag_on_apply_window_listener, adapter);
        }
        // When the compat dispatch tag is set, the platform listener is left untouched and only
        // the tag above may change.
        if (view.getTag(R.id.tag_compat_insets_dispatch) != null) {
            return;
        }
        if (adapter != null) {
            view.setOnApplyWindowInsetsListener(adapter);
        } else {
            // Clearing the listener falls back to whatever listener is stored under the
            // animation-callback tag, which is null when none was stored.
            view.setOnApplyWindowInsetsListener((View.OnApplyWindowInsetsListener) view.getTag(R.id.tag_window_insets_animation_callback));
        }
    }
}
