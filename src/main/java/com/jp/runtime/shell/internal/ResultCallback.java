/*
 * A callback that receives a result as a uj source paired with an nm2 value.
 */
package com.jp.runtime.shell.internal;

public interface ResultCallback {
    void onResult(uj source, nm2 timeline);
}
