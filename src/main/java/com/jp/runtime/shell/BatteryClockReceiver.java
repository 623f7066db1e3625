/*
 * Broadcast receiver that feeds the indicator's two observable states. Battery broadcasts are
 * turned into a PlayerBatteryStatus, and every other registered action refreshes the clock string.
 */
package com.jp.runtime.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jp.bootstrap.internal.ObjectUtils;
import androidx.compose.runtime.MutableState;

public final class BatteryClockReceiver extends BroadcastReceiver {
    final MutableState batteryState;
    final MutableState clockState;

    public BatteryClockReceiver(MutableState batteryState, MutableState clockState) {
        this.batteryState = batteryState;
        this.clockState = clockState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        // The time actions take the else branch. A battery intent with an invalid level or scale
        // writes null, which hides the icon.
        if (ObjectUtils.areEqual(intent.getAction(), "android.intent.action.BATTERY_CHANGED")) {
            PlayerStatusIndicatorKt.writeBattery(this.batteryState, PlayerStatusIndicatorKt.playerBatteryStatus(intent));
        } else {
            PlayerStatusIndicatorKt.writeClock(this.clockState, PlayerStatusIndicatorKt.playerLocalClock());
        }
    }
}
