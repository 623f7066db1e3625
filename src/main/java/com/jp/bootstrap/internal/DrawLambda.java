/*
 * Draws on a Canvas for the chosen id, using a packed color and a value captured at construction.
 */
package com.jp.bootstrap.internal;

import androidx.compose.ui.graphics.drawscope.DrawScope;

import com.jp.runtime.shell.PlayerBatteryStatus;
import com.jp.runtime.shell.PlayerStatusIndicatorKt;

import kotlin.jvm.functions.Function1;

/** Merged Canvas draw lambdas; the id picks which one. */
public final class DrawLambda implements Function1<DrawScope, Object> {
    private final int id;
    private final long color;
    private final Object value;

    public DrawLambda(int id, long color, Object value) {
        this.id = id;
        this.color = color;
        this.value = value;
    }

    @Override
    public Object invoke(DrawScope drawScope) {
        if (id == 3) {
            // Id 3 expects value to be a PlayerBatteryStatus, and wraps the DrawScope in
            // DrawingScope so the icon code gets its geometry as packed longs.
            return PlayerStatusIndicatorKt.drawBatteryIcon((PlayerBatteryStatus) value, color, new DrawingScope(drawScope));
        }
        // Any other id throws IllegalStateException.
        throw new IllegalStateException("Unknown lambda " + id);
    }
}
