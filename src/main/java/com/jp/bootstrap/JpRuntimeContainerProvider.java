/*
 * Subclasses the Shadow plugin container content provider under this package without adding
 * behavior.
 */
package com.jp.bootstrap;

import com.tencent.shadow.core.runtime.container.PluginContainerContentProvider;

public final class JpRuntimeContainerProvider extends PluginContainerContentProvider {
    public JpRuntimeContainerProvider() {}
}
