/*
 * Casts the argument to Long, which throws ClassCastException for another type. It then passes the
 * value to invoke$lambda$0 when kind is 0 and to invoke$lambda$1 otherwise.
 */
package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.Function1;

public final class LongValueLambda implements Function1 {
    public final int kind;

    public LongValueLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        Long number = (Long) value;
        switch (kind) {
            case 0:
                return ShellActivityKt$AppShell$2$1.invoke$lambda$0(number);
            default:
                return ShellActivityKt$AppShell$2$1.invoke$lambda$1(number);
        }
    }
}
