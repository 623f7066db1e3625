/*
 * Stand-in for Tencent Shadow's plugin container activity (Shadow is served by no registry here).
 * Only the members that the app calls or overrides.
 */
package com.tencent.shadow.core.runtime.container;

import android.app.Activity;

public abstract class PluginContainerActivity extends Activity {
    /** The key of the delegate provider that fills this container. */
    public abstract String getDelegateProviderKey();
}
