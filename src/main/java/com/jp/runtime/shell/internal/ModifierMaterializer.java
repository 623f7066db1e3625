package com.jp.runtime.shell.internal;

import androidx.compose.ui.ComposedModifierKt;

/** Resolves composed modifiers against the composition, as a layout node needs them. */
public final class ModifierMaterializer {
    private ModifierMaterializer() {
    }

    public static ComposeModifier materialize(ComposerImpl composer, ComposeModifier modifier) {
        return new ComposeModifier(ComposedModifierKt.materializeModifier(composer.composer, modifier.modifier));
    }
}
