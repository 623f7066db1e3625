package com.jp.runtime.shell.internal;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/** A composable lambda instance with its key, so that changes to its body recompose its callers. */
public final class ComposeLambdaHolder implements DrawerCardContent {
    private final ComposableLambda lambda;

    public ComposeLambdaHolder(int key, Object block, boolean tracked) {
        lambda = ComposableLambdaKt.composableLambdaInstance(key, tracked, block);
    }

    @Override
    public Object invoke(Object scope, Composer composer, Integer changed) {
        return lambda.invoke(scope, composer, changed);
    }
}
