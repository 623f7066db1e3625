/*
 * Keeps one process-wide Application reference and uses it to start or stop the data-sync
 * keep-alive service.
 */
package com.jp.bootstrap;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jp.bootstrap.internal.HostDiagnostics;

/**
 * Process-wide access to the host application and the data-sync keep-alive service.
 */
public final class JpHostServices {
    /**
     * Volatile so a binding made on one thread is visible to readers on other threads.
     */
    private static volatile Application app;

    private JpHostServices() {
    }

    public final void bind(Application application) {
        Application current = app;
        // The first application bound wins; a different one is only reported, and rebinding the
        // same instance changes nothing.
        if (current != null && current != application) {
            HostDiagnostics.report("host_application_changed");
            return;
        }
        app = application;
    }

    public static final Context application() {
        Application current = app;
        if (current != null) return current;
        HostDiagnostics.report("host_application_unavailable");
        // Callers get null when bind has not run yet.
        return null;
    }

    public static final void setDataSyncHeld(boolean held) {
        Context context = application();
        Intent service = new Intent(context, JpDataSyncKeepAliveService.class);
        if (!held) {
            context.stopService(service);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8+ a service started this way must call startForeground promptly, which
            // the service does in onCreate.
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    public static final JpHostServices INSTANCE = new JpHostServices();
}
