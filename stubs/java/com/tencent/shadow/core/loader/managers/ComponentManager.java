/*
 * Stand-in for Tencent Shadow's component manager (Shadow is served by no registry here): it maps
 * plugin components to the host's containers.
 */
package com.tencent.shadow.core.loader.managers;

import android.content.ComponentName;

import com.tencent.shadow.core.loader.infos.ContainerProviderInfo;

public abstract class ComponentManager {
    public abstract ComponentName onBindContainerActivity(ComponentName pluginActivity);

    public abstract ContainerProviderInfo onBindContainerContentProvider(ComponentName pluginContentProvider);
}
