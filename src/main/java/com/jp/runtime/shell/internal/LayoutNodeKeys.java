package com.jp.runtime.shell.internal;

import androidx.compose.ui.node.ComposeUiNode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** The setters of a layout node, as the overlay code names them. */
public final class LayoutNodeKeys {
    public static final NodeFactory constructor = new NodeFactory();
    public static final Function2<?, ?, Unit> SetMeasurePolicy = ComposeUiNode.Companion.getSetMeasurePolicy();
    public static final Function2<?, ?, Unit> SetLocalMap = ComposeUiNode.Companion.getSetResolvedCompositionLocals();
    public static final Function2<?, ?, Unit> SetHash = ComposeUiNode.Companion.getSetCompositeKeyHash();
    public static final Function2<?, ?, Unit> SetModifier = ComposeUiNode.Companion.getSetModifier();
    /** Nothing is left to initialize once the hash is set. */
    public static final Function1<Object, Unit> InitNode = node -> Unit.INSTANCE;

    private LayoutNodeKeys() {
    }
}
