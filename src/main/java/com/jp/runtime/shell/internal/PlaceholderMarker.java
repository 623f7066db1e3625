/*
 * Declares no members, so implementing it adds only the type itself.
 */
package com.jp.runtime.shell.internal;

public interface PlaceholderMarker {

}
