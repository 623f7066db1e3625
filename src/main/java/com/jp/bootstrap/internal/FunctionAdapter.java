/*
 * Kotlin one-argument function whose behaviour is chosen by the id fixed at construction; only id
 * 19 is handled, casting the argument to Throwable and returning DecoderRecoveryBudget.nextCause
 * for it.
 */
package com.jp.bootstrap.internal;

import com.jp.runtime.shell.DecoderRecoveryBudget;

import kotlin.jvm.functions.Function1;

/** Merged one-argument functions; the id picks which one. */
public final class FunctionAdapter implements Function1<Object, Object> {
    private final int id;

    public FunctionAdapter(int id) {
        this.id = id;
    }

    @Override
    public Object invoke(Object value) {
        if (id == 19) {
            return DecoderRecoveryBudget.nextCause((Throwable) value);
        }
        // Any other id is accepted by the constructor but fails on every invoke.
        throw new IllegalStateException("Unknown lambda " + id);
    }
}
