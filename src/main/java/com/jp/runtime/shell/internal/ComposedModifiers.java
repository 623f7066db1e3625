package com.jp.runtime.shell.internal;


/** ModifierMaterializer under the name the splash status code uses. */
public final class ComposedModifiers {
    private ComposedModifiers() {
    }

    public static ComposeModifier materialize(ComposerImpl composer, ComposeModifier modifier) {
        return ModifierMaterializer.materialize(composer, modifier);
    }
}
