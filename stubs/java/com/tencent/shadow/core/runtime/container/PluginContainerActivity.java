/*
 * Stand-in for Tencent Shadow's plugin container activity (Shadow is served by no registry here).
 * The real container runs the plugin activity inside itself. This one starts the plugin activity
 * named by the stand-in plugin manager on top of itself, with the same extras, in the same task,
 * and finishes when the plugin activity is gone and it comes back to the front.
 */
package com.tencent.shadow.core.runtime.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class PluginContainerActivity extends Activity {
    private static final String KEY_CLASS_NAME = "shadow.className";
    private boolean pluginStarted;

    /** The key of the delegate provider that fills this container. */
    public abstract String getDelegateProviderKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pluginStarted = savedInstanceState != null;
        String className = getIntent().getStringExtra(KEY_CLASS_NAME);
        if (className == null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        if (pluginStarted) {
            finish();
            return;
        }
        pluginStarted = true;
        Intent plugin = new Intent(getIntent()).setClassName(this, getIntent().getStringExtra(KEY_CLASS_NAME));
        plugin.removeExtra(KEY_CLASS_NAME);
        startActivity(plugin);
    }
}
