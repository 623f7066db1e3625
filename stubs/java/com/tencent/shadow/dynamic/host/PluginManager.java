/*
 * Stand-in for Tencent Shadow's plugin manager interface (Shadow is served by no registry here).
 */
package com.tencent.shadow.dynamic.host;

import android.content.Context;
import android.os.Bundle;

public interface PluginManager {
    void enter(Context context, long fromId, Bundle bundle, EnterCallback callback);
}
