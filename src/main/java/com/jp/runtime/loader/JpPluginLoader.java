/*
 * Extends the Shadow plugin loader with a component manager that is built once per loader
 * instance, and with a fixed delegate provider key.
 */
package com.jp.runtime.loader;

import android.content.Context;

import com.tencent.shadow.core.loader.ShadowPluginLoader;
import com.tencent.shadow.core.loader.managers.ComponentManager;

public final class JpPluginLoader extends ShadowPluginLoader {

    private final ComponentManager componentManager;

    public JpPluginLoader(Context context) {
        super(context);
        // Built once here, so every call to getComponentManager returns the same instance.
        componentManager = new JpComponentManager(context);
    }

    @Override
    public ComponentManager getComponentManager() {
        return componentManager;
    }

    @Override
    public String getDelegateProviderKey() {
        return "JP";
    }
}
