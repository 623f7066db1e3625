/*
 * Stand-in for Tencent Shadow's dynamic plugin manager (Shadow is served by no registry here). The
 * real one loads a manager APK that loads the plugin into the plugin process. This one runs the
 * plugin from the app's own classes in this process: it asks the plugin loader's component manager
 * for the container of the plugin activity, starts that container with the plugin activity's class
 * name and the launch extras, and the container starts the plugin activity on top of itself (see
 * PluginContainerActivity).
 */
package com.tencent.shadow.dynamic.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.shadow.core.common.LoggerFactory;
import com.tencent.shadow.core.loader.ShadowPluginLoader;

public final class DynamicPluginManager implements PluginManager {
    /** Bundle keys of enter(): the plugin part, the plugin activity and the activity's extras. */
    public static final String KEY_PART_KEY = "shadow.partKey";
    public static final String KEY_CLASS_NAME = "shadow.className";
    public static final String KEY_EXTRAS = "shadow.extras";

    private final String partKey;
    private final ShadowPluginLoader loader;

    public DynamicPluginManager(String partKey, ShadowPluginLoader loader) {
        this.partKey = partKey;
        this.loader = loader;
    }

    @Override
    public void enter(Context context, long fromId, Bundle bundle, EnterCallback callback) {
        String className = bundle.getString(KEY_CLASS_NAME);
        if (className == null || !partKey.equals(bundle.getString(KEY_PART_KEY))) {
            throw new IllegalArgumentException("Unknown plugin part " + bundle.getString(KEY_PART_KEY));
        }
        LoggerFactory.getLogger(DynamicPluginManager.class).info("enter " + partKey + " " + className);
        ComponentName container = loader.getComponentManager().onBindContainerActivity(new ComponentName(context, className));
        Intent intent = new Intent().setComponent(container).putExtra(KEY_CLASS_NAME, className);
        Bundle extras = bundle.getBundle(KEY_EXTRAS);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        callback.onEnterComplete();
    }
}
