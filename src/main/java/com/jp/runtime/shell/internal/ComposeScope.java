package com.jp.runtime.shell.internal;

import androidx.compose.runtime.Composer;

/**
 * The composer as the lowered splash code receives it: a holder of the real composer. The
 * subclasses ComposerImpl and ActiveComposer give that code the members it calls, and the adapters
 * it passes the composer to hand the real one on.
 */
public abstract class ComposeScope {
    public final Composer composer;

    protected ComposeScope(Composer composer) {
        this.composer = composer;
    }
}
