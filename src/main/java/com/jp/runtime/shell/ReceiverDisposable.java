/*
 * Disposal handle returned by createBatteryReceiverEffect. Running its stop/dispose effect
 * unregisters the receiver from the same context it was registered on.
 */
package com.jp.runtime.shell;

import android.content.Context;

import androidx.lifecycle.compose.LifecycleStartStopEffectScope;
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult;

public final class ReceiverDisposable implements LifecycleStopOrDisposeEffectResult {
    final LifecycleStartStopEffectScope scope;
    final Context context;
    final BatteryClockReceiver receiver;

    public ReceiverDisposable(LifecycleStartStopEffectScope disposable, Context context, BatteryClockReceiver receiver) {
        this.scope = disposable;
        this.context = context;
        this.receiver = receiver;
    }

    @Override
    public void runStopOrDisposeEffect() {
        this.context.unregisterReceiver(this.receiver);
    }
}
