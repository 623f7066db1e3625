/*
 * Reacts to one broadcast action: on ACTION_CHECK_RUNTIME_UPDATE it takes the JpApplication from
 * the context and asks its runtime field to check for an update. Any other action, any other
 * Application class, or a null runtime makes onReceive return with no effect.
 */
package com.jp.bootstrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.ReceiverCompanion;
import com.jp.bootstrap.internal.RuntimeUpdate;

public final class RuntimeUpdateReceiver extends BroadcastReceiver {
    public static final String ACTION_CHECK_RUNTIME_UPDATE = "com.jp.runtime.action.CHECK_UPDATE";

    public static final ReceiverCompanion Companion = new ReceiverCompanion();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent throws NullPointerException before the action is checked.
        context.getClass();
        intent.getClass();

        if (!ObjectUtils.equals(intent.getAction(), ACTION_CHECK_RUNTIME_UPDATE)) return;

        // The application context is used because the context passed to a receiver is not the
        // Application object itself.
        Context applicationContext = context.getApplicationContext();
        JpApplication jpApplication;
        // Does nothing when the application is not a JpApplication or it has no runtime.
        if (applicationContext instanceof JpApplication) {
            jpApplication = (JpApplication) applicationContext;
        } else {
            jpApplication = null;
        }
        
        if (jpApplication != null) {
            RuntimeUpdate runtimeUpdate = jpApplication.runtime;
            if (runtimeUpdate != null) {
                runtimeUpdate.checkForUpdate();
            }
        }
    }
}
