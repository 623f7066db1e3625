/*
 * Disposal handle returned by createBatteryReceiverEffect. Running its stop/dispose effect
 * unregisters the receiver from the same context it was registered on.
 */
package com.jp.runtime.shell;

import android.content.Context;

import com.jp.bootstrap.internal.StopEffectScope;
import com.jp.bootstrap.internal.StopOrDisposeResult;

public final class ReceiverDisposable implements StopOrDisposeResult {
    final StopEffectScope scope;
    final Context context;
    final BatteryClockReceiver receiver;

    public ReceiverDisposable(StopEffectScope disposable, Context context, BatteryClockReceiver receiver) {
        this.scope = disposable;
        this.context = context;
        this.receiver = receiver;
    }

    @Override
    public void runStopOrDisposeEffect() {
        this.context.unregisterReceiver(this.receiver);
    }
}
