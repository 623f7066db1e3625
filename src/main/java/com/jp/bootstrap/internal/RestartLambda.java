/*
 * Compose restart lambda that keeps the modifier, changed mask and defaults of a composable call,
 * so recomposition can run it again with them. Id 3 calls the player status indicator's restart
 * entry, passing on the composer and force value.
 */
package com.jp.bootstrap.internal;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import com.jp.runtime.shell.PlayerStatusIndicatorKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Merged recompose entries of composables taking (modifier, changed, defaults); the id picks which one. */
public final class RestartLambda implements Function2<Composer, Integer, Unit> {
    private final Modifier modifier;
    private final int changed;
    private final int defaults;
    private final int id;

    public RestartLambda(Modifier modifier, int changed, int defaults, int id) {
        this.modifier = modifier;
        this.changed = changed;
        this.defaults = defaults;
        this.id = id;
    }

    @Override
    public Unit invoke(Composer composer, Integer force) {
        if (id == 3) {
            return PlayerStatusIndicatorKt.renderPlayerStatusIndicator$lambda$6(modifier, changed, defaults, composer, force);
        }
        // Any other id throws when recomposition invokes the lambda, not when it is constructed.
        throw new IllegalStateException("Unknown lambda " + id);
    }
}
