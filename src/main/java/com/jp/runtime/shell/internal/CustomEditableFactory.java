/*
 * Produces Editable instances for text. Once the static editableClass is set, newEditable builds
 * the result through SpannableBuilder.create with that class; while it is null, the platform
 * default is used.
 */
package com.jp.runtime.shell.internal;

import android.text.Editable;

import androidx.emoji2.text.SpannableBuilder;

public final class CustomEditableFactory extends Editable.Factory {
    public static Class editableClass;
    public static final Object LOCK = new Object();
    public static volatile CustomEditableFactory instance;

    @Override
    public final Editable newEditable(final CharSequence source) {
        // Reads the static field once into a local so the null check and the call see the same
        // class.
        final Class<?> customEditableClass = editableClass;
        if (customEditableClass == null) {
            return super.newEditable(source);
        }
        return SpannableBuilder.create(customEditableClass, source);
    }
}
