package com.jp.runtime.shell.internal;

/** NodeFactory under the name the splash status code uses. */
public final class NodeConstructor extends NodeFactory {
}
