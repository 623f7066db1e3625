/*
 * Wraps ShortsActivity.finish() as a zero-argument function bound to one activity instance, so the
 * composable screen can close the host activity by invoking it.
 */
package com.jp.runtime.shorts;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class ShortsActivity$onCreate$1$1$1 extends FunctionReferenceImpl implements Function0 {

    public ShortsActivity$onCreate$1$1$1(Object activity) {
        // Binds the given activity as receiver; invokeFinish casts it back, so it must be a
        // ShortsActivity.
        super(0, activity, ShortsActivity.class, "finish", "finish()V", 0);
    }

    @Override
    public Object invoke() {
        invokeFinish();
        return Unit.INSTANCE;
    }

    /**
     * 调用绑定 Activity 的 finish()。
     */
    public final void invokeFinish() {
        ((ShortsActivity) this.receiver).finish();
    }
}
