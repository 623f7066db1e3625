/*
 * Applies a styled boolean attribute to a TextView through an ow2 delegate. applyAttributes reads
 * index 14 of the vy1.i attribute set, defaulting to true when it is absent, and passes the result
 * to setEnabled. Both setters cast the delegate's l field to ij and call H or G on it.
 */
package com.jp.runtime.shell.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

public final class TextViewAttrHelper {
    public final ow2 delegate;
    public final TextView textView;

    public TextViewAttrHelper(final TextView textView) {
        final ow2 delegate = new ow2(textView);
        this.textView = textView;
        this.delegate = delegate;
    }

    public final void applyAttributes(final AttributeSet set, final int defStyleAttr) {
        final Context context = this.textView.getContext();
        final int[] attrs = vy1.i;
        // Uses defStyleAttr with no default style resource, so only the theme attribute and the
        // AttributeSet supply values.
        final TypedArray array = context.obtainStyledAttributes(set, attrs, defStyleAttr, 0);
        boolean enabled;
        try {
            if (array.hasValue(14)) {
                enabled = array.getBoolean(14, true);
            }
            else {
                enabled = true;
            }
        }
        finally {
            // Recycling in finally returns the TypedArray even if reading throws; the value is
            // copied into a local first, so nothing uses the array after recycle.
            array.recycle();
        }
        this.setEnabled(enabled);
    }

    public final void setEnabled(final boolean b) {
        ((ij)this.delegate.l).H(b);
    }

    public final void setEnabledStrict(final boolean b) {
        ((ij)this.delegate.l).G(b);
    }
}
