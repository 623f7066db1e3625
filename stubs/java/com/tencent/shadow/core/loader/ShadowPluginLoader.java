/*
 * Stand-in for Tencent Shadow's plugin loader base class (Shadow is served by no registry here).
 * Only the members that the app's loader overrides.
 */
package com.tencent.shadow.core.loader;

import android.content.Context;

import com.tencent.shadow.core.loader.managers.ComponentManager;

public abstract class ShadowPluginLoader {
    protected final Context hostAppContext;

    public ShadowPluginLoader(Context hostAppContext) {
        this.hostAppContext = hostAppContext;
    }

    public abstract ComponentManager getComponentManager();

    public abstract String getDelegateProviderKey();
}
