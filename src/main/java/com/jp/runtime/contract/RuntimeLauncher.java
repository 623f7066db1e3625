/*
 * Declares a launcher with a single operation that takes a RuntimeLaunchRequest.
 */
package com.jp.runtime.contract;

public interface RuntimeLauncher {

    void launch(RuntimeLaunchRequest request);
}
