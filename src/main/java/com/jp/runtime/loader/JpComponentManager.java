/*
 * Maps plugin components onto host container components: every plugin activity gets one fixed
 * container activity in the host package, and every manifest content provider gets one container
 * provider.
 */
package com.jp.runtime.loader;

import android.content.ComponentName;
import android.content.Context;

import com.tencent.shadow.core.loader.infos.ContainerProviderInfo;
import com.tencent.shadow.core.loader.managers.ComponentManager;

final class JpComponentManager extends ComponentManager {

    private final Context context;

    public JpComponentManager(Context context) {
        // Keeps the application-level context, so the manager does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    @Override
    public ComponentName onBindContainerActivity(ComponentName pluginActivity) {
        // The plugin activity argument is not read, so all plugin activities share this container.
        return new ComponentName(context, CONTAINER_ACTIVITY);
    }

    @Override
    public ContainerProviderInfo onBindContainerContentProvider(ComponentName manifestComponentName) {
        // The authority is built from the host package name; for package "a.b" it is
        // "a.b.runtime.provider".
        return new ContainerProviderInfo(
                "com.tencent.shadow.core.runtime.container.PluginContainerContentProvider",
                context.getPackageName() + ".runtime.provider"
        );
    }

    private static final String CONTAINER_ACTIVITY =
            "com.jp.runtime.container.JpPluginContainerActivity";
}
