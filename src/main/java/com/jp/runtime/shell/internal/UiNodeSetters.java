package com.jp.runtime.shell.internal;

import androidx.compose.ui.node.ComposeUiNode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** The setters of a layout node, as the splash status code names them. */
public final class UiNodeSetters {
    public static final NodeConstructor Constructor = new NodeConstructor();
    public static final Function2<?, ?, Unit> SetMeasurePolicy = ComposeUiNode.Companion.getSetMeasurePolicy();
    public static final Function2<?, ?, Unit> SetResolvedCompositionLocals = ComposeUiNode.Companion.getSetResolvedCompositionLocals();
    public static final Function2<?, ?, Unit> SetCompositeKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash();
    public static final Function2<?, ?, Unit> SetModifier = ComposeUiNode.Companion.getSetModifier();
    /** The hash is applied when it is set. */
    public static final Function1<Object, Unit> ApplyCompositeKeyHash = node -> Unit.INSTANCE;

    private UiNodeSetters() {
    }
}
