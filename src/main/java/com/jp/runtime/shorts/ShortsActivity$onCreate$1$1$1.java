package com.jp.runtime.shorts;

import com.jp.runtime.shorts.internal.Function0;
import com.jp.runtime.shorts.internal.FunctionReferenceBase;
import com.jp.runtime.shorts.internal.Unit;

/**
 * A bound reference to the activity's finish(). The composable calls invoke() to close the screen.
 */
final class ShortsActivity$onCreate$1$1$1 extends FunctionReferenceBase implements Function0 {

    public ShortsActivity$onCreate$1$1$1(Object activity) {
        super(0, 0, ShortsActivity.class, activity, "finish", "finish()V");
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
