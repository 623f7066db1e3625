/*
 * Holds one fixed set of player settings and callbacks. When invoked with a composition scope and
 * a change mask, it forwards all of them to one of two static drawer functions chosen by kind.
 * Every field is final and set once by the constructor, so the object keeps no other state, and
 * invoke passes the values through unchanged.
 */
package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.CoroutineBlock;
import com.jp.runtime.shell.internal.ComposeScope;
import com.jp.runtime.shell.internal.Function0;
import com.jp.runtime.shell.internal.Function1;

public final class FilmPlayerBodyLambda implements CoroutineBlock {
    /**
     * Selects the target in invoke: 0 calls playerSideDrawer, and every other value, including 1
     * or a negative number, calls playerSideDrawerContent.
     */
    public final int kind;
    public final PlayerSidePanel panel;
    public final float scale;
    public final boolean fullscreen;
    /**
     * Boxed Integer, so it can be null; it is passed on as is and nothing here unboxes it.
     */
    public final Integer initialPosition;
    public final boolean autoPlay;
    public final int width;
    public final int height;
    public final float speed;
    public final boolean muted;
    public final boolean looping;
    public final String label;
    /**
     * The Function0 and Function1 fields are stored without being called here; they are only
     * handed on to the chosen target.
     */
    public final Function0 source;
    public final Function1 handlerA;
    public final Function1 handlerB;
    public final Function0 sourceB;
    public final Function0 sourceC;
    public final Function0 sourceD;
    public final Function1 handlerC;
    public final Function1 handlerD;
    public final Function1 handlerE;
    public final Function1 handlerF;
    public final Function1 handlerG;
    public final Function1 handlerH;
    public final Function1 handlerI;
    public final boolean captions;
    /**
     * The four margin ints are passed through as given; no range or sign is checked here.
     */
    public final int marginStart;
    public final int marginTop;
    public final int marginEnd;
    public final int marginBottom;

    /**
     * Takes kind as the last parameter, after the other twenty-nine values, which are stored under
     * matching names. When adding a parameter, keep this order in step with both calls in invoke.
     */
    public FilmPlayerBodyLambda(
            PlayerSidePanel panel,
            float scale,
            boolean fullscreen,
            Integer initialPosition,
            boolean autoPlay,
            int width,
            int height,
            float speed,
            boolean muted,
            boolean looping,
            String label,
            Function0 source,
            Function1 handlerA,
            Function1 handlerB,
            Function0 sourceB,
            Function0 sourceC,
            Function0 sourceD,
            Function1 handlerC,
            Function1 handlerD,
            Function1 handlerE,
            Function1 handlerF,
            Function1 handlerG,
            Function1 handlerH,
            Function1 handlerI,
            boolean captions,
            int marginStart,
            int marginTop,
            int marginEnd,
            int marginBottom,
            int kind) {
        this.kind = kind;
        this.panel = panel;
        this.scale = scale;
        this.fullscreen = fullscreen;
        this.initialPosition = initialPosition;
        this.autoPlay = autoPlay;
        this.width = width;
        this.height = height;
        this.speed = speed;
        this.muted = muted;
        this.looping = looping;
        this.label = label;
        this.source = source;
        this.handlerA = handlerA;
        this.handlerB = handlerB;
        this.sourceB = sourceB;
        this.sourceC = sourceC;
        this.sourceD = sourceD;
        this.handlerC = handlerC;
        this.handlerD = handlerD;
        this.handlerE = handlerE;
        this.handlerF = handlerF;
        this.handlerG = handlerG;
        this.handlerH = handlerH;
        this.handlerI = handlerI;
        this.captions = captions;
        this.marginStart = marginStart;
        this.marginTop = marginTop;
        this.marginEnd = marginEnd;
        this.marginBottom = marginBottom;
    }

    @Override
    public final Object invoke(Object scope, Object changed) {
        switch (kind) {
            case 0:
                // Both branches pass the same thirty-one arguments in the same order, the
                // twenty-nine fields followed by scope and changed. Only the called function
                // differs, so a change to the argument list must be made in both places.
                return FilmPlayerActivityKt.playerSideDrawer(
                        panel,
                        scale,
                        fullscreen,
                        initialPosition,
                        autoPlay,
                        width,
                        height,
                        speed,
                        muted,
                        looping,
                        label,
                        source,
                        handlerA,
                        handlerB,
                        sourceB,
                        sourceC,
                        sourceD,
                        handlerC,
                        handlerD,
                        handlerE,
                        handlerF,
                        handlerG,
                        handlerH,
                        handlerI,
                        captions,
                        marginStart,
                        marginTop,
                        marginEnd,
                        marginBottom,
                        (ComposeScope) scope,
                        (int) changed);
            default:
                return FilmPlayerActivityKt.playerSideDrawerContent(
                        panel,
                        scale,
                        fullscreen,
                        initialPosition,
                        autoPlay,
                        width,
                        height,
                        speed,
                        muted,
                        looping,
                        label,
                        source,
                        handlerA,
                        handlerB,
                        sourceB,
                        sourceC,
                        sourceD,
                        handlerC,
                        handlerD,
                        handlerE,
                        handlerF,
                        handlerG,
                        handlerH,
                        handlerI,
                        captions,
                        marginStart,
                        marginTop,
                        marginEnd,
                        marginBottom,
                        (ComposeScope) scope,
                        (int) changed);
        }
    }
}
