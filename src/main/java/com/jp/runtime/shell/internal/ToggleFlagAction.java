/*
 * Function that computes a boolean and stores it in the ComposerState passed in. It sets bit
 * 0x4000 of that state's dirty mask only when the stored value actually changes, and it always
 * returns the unit value.
 */
package com.jp.runtime.shell.internal;

public final class ToggleFlagAction extends LambdaBase implements Function1 {
    public final boolean flag;
    public final Function0 fn;

    public ToggleFlagAction(boolean flag, Function0 fn) {
        super(1);
        this.flag = flag;
        this.fn = fn;
    }

    @Override
    public final Object invoke(Object value) {
        StateScope changedScope = (StateScope) value;
        boolean flag = this.flag;
        // The result is true only when the captured flag is false and fn returns true. fn is not
        // called at all when the flag is true.
        if (!flag && ((Boolean) fn.invoke()).booleanValue()) {
            flag = true;
        } else {
            flag = false;
        }
        ComposerState composerState = (ComposerState) changedScope;
        if (composerState.flag != flag) {
            composerState.dirty |= 0x4000;
            composerState.flag = flag;
        }
        return UnitValue.INSTANCE;
    }
}
