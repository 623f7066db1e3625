/*
 * Kotlin one-argument function that holds a captured value; the id picks the operation: 15 checks
 * a string argument against a captured LinkedHashSet through idNotSelected, and 28 gives a
 * captured battery status to describeBatteryText along with the semantics receiver.
 */
package com.jp.bootstrap.internal;

import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

import com.jp.runtime.download.JpDownloadSchedulerKt;
import com.jp.runtime.shell.PlayerBatteryStatus;
import com.jp.runtime.shell.PlayerStatusIndicatorKt;

import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function1;

/** Merged one-value lambdas; the id picks which one. */
public final class ManagerLookup implements Function1<Object, Object> {
    private final int id;
    private final Object value;

    public ManagerLookup(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public Object invoke(Object argument) {
        if (id == 15) {
            return JpDownloadSchedulerKt.idNotSelected((LinkedHashSet) value, (String) argument);
        }
        if (id == 28) {
            return PlayerStatusIndicatorKt.describeBatteryText((PlayerBatteryStatus) value, (SemanticsPropertyReceiver) argument);
        }
        // Unknown ids throw only when invoked; the constructor accepts any id and value.
        throw new IllegalStateException("Unknown lambda " + id);
    }
}
