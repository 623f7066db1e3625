/*
 * Stand-in for Tencent Shadow's plugin process service (Shadow is served by no registry here). The
 * stand-in plugin manager runs the plugin in this process, so the service only has to exist.
 */
package com.tencent.shadow.dynamic.host;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class PluginProcessService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
