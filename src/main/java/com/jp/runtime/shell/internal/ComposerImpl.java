package com.jp.runtime.shell.internal;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;

/**
 * The real composer with the members the lowered splash code calls: whether nodes are being
 * inserted and the composite key hash (as fields, refreshed by the calls that precede their reads),
 * shouldExecute with its arguments in the order that code passes them, and end(node).
 */
public class ComposerImpl extends ComposeScope {
    public boolean inserting;
    public long compositeKeyHash;

    public ComposerImpl(Composer composer) {
        super(composer);
    }

    public boolean changed(Object value) {
        return composer.changed(value);
    }

    public boolean shouldExecute(int restarted, boolean parametersChanged) {
        // Zero-extended, so that folding the long back to an int gives the composer's own hash.
        compositeKeyHash = composer.getCompoundKeyHash() & 0xffffffffL;
        return composer.shouldExecute(parametersChanged, restarted);
    }

    public CompositionLocalMap getCurrentCompositionLocalMap() {
        return new CompositionLocalMap(composer.getCurrentCompositionLocalMap());
    }

    public void startReusableNode() {
        composer.startReusableNode();
        inserting = composer.getInserting();
    }

    public void createNode(Function0<?> factory) {
        composer.createNode(factory);
    }

    public void useNode() {
        composer.useNode();
    }

    public void end(boolean node) {
        if (node) {
            composer.endNode();
        } else {
            composer.endReplaceGroup();
        }
    }

    public void skipToGroupEnd() {
        composer.skipToGroupEnd();
    }
}
