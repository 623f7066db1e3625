/*
 * Declares a marker interface with no members; implementing it only tags a type.
 */
package com.jp.runtime.shell.internal;

public interface EmptyMarker {
}
