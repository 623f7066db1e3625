/*
 * Runs a lifecycle start/stop effect chosen by id, with a Context and two MutableState holders
 * captured at construction.
 */
package com.jp.bootstrap.internal;

import android.content.Context;

import androidx.compose.runtime.MutableState;
import androidx.lifecycle.compose.LifecycleStartStopEffectScope;

import com.jp.runtime.shell.PlayerStatusIndicatorKt;

import kotlin.jvm.functions.Function1;

/** Merged start/stop effects keyed on a Context; the id picks which one. */
public final class ContextEffectLambda implements Function1<LifecycleStartStopEffectScope, Object> {
    private final Context context;
    private final MutableState first;
    private final MutableState second;
    private final int id;

    public ContextEffectLambda(Context context, MutableState first, MutableState second, int id) {
        this.context = context;
        this.first = first;
        this.second = second;
        this.id = id;
    }

    @Override
    public Object invoke(LifecycleStartStopEffectScope scope) {
        if (id == 12) {
            // Id 12 hands the captured context, both states and the scope to the battery-receiver
            // effect of the player status indicator, and returns its result.
            return PlayerStatusIndicatorKt.registerBatteryReceiver$lambda$8(context, first, second, scope);
        }
        // Any other id throws on each call.
        throw new IllegalStateException("Unknown lambda " + id);
    }
}
