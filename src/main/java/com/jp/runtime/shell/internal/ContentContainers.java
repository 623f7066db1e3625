package com.jp.runtime.shell.internal;

import androidx.compose.foundation.layout.BoxWithConstraintsKt;

import kotlin.jvm.functions.Function3;

/** A box that hands its constraints to its content, for lowered Java callers. */
public final class ContentContainers {
    private ContentContainers() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void container(ComposeModifier modifier, AlignmentValue alignment, DrawerCardContent content, ComposerImpl composer, int changed) {
        // Alignment (bit 1) and propagateMinConstraints (bit 2) take their defaults when not given.
        int defaults = alignment == null ? 6 : 4;
        BoxWithConstraintsKt.BoxWithConstraints(modifier.modifier, alignment == null ? null : alignment.alignment, false,
                (Function3) content, composer.composer, changed, defaults);
    }
}
