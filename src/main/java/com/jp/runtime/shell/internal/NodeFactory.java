package com.jp.runtime.shell.internal;

import androidx.compose.ui.node.ComposeUiNode;

import kotlin.jvm.functions.Function0;

/** Creates the layout node of a box. */
public class NodeFactory implements Function0<ComposeUiNode> {
    @Override
    public ComposeUiNode invoke() {
        return ComposeUiNode.Companion.getConstructor().invoke();
    }
}
