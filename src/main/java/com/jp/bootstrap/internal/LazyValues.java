package com.jp.bootstrap.internal;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/** Kotlin's synchronized lazy. */
public final class LazyValues {
    private LazyValues() {
    }

    public static LazyValue create(Function0<?> initializer) {
        Lazy<?> lazy = LazyKt.lazy(initializer);
        return lazy::getValue;
    }
}
