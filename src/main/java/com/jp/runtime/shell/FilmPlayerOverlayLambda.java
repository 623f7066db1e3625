/*
 * Captures a side drawer's layout values, playback settings and event callbacks. When invoked with
 * a panel state, a composition scope and a flags int, it hands them to sideDrawerPanel for kind 0
 * and to sideDrawerPanelContent otherwise. kind is set by whichever constructor is picked, not
 * passed in. The two constructors differ only in where context sits among the parameters, and
 * invoke always passes context in the same place.
 */
package com.jp.runtime.shell;

import android.content.Context;

import com.jp.runtime.shell.internal.ComposeScope;
import com.jp.runtime.shell.internal.DrawerCardContent;
import com.jp.runtime.shell.internal.Function0;
import com.jp.runtime.shell.internal.Function1;
import com.jp.runtime.shell.internal.SidePanelState;

public final class FilmPlayerOverlayLambda implements DrawerCardContent {
    /**
     * 0 from the first constructor and 1 from the second; invoke treats every non-zero value as
     * the second target.
     */
    public final int kind;
    public final PlayerSidePanel panel;
    public final boolean fullscreen;
    /**
     * width and height are plain ints passed through; no bounds are checked here.
     */
    public final int width;
    public final int height;
    public final Function1 leadingHandler;
    public final Function1 trailingHandler;
    public final Function1 centerHandler;
    /**
     * scale and speed are floats forwarded as given, with no clamping.
     */
    public final float scale;
    public final boolean autoPlay;
    public final boolean muted;
    public final Function1 tapHandler;
    public final Function1 dragHandler;
    public final Function1 releaseHandler;
    public final String label;
    /**
     * The Function0 fields source, errorSource and endSource are stored and forwarded; none of
     * them is called here.
     */
    public final Function0 source;
    public final boolean looping;
    public final Function0 errorSource;
    public final Function0 endSource;
    /**
     * An Integer that may be null; it is forwarded without unboxing.
     */
    public final Integer initialPosition;
    public final Function1 seekHandler;
    public final Function1 stateHandler;
    public final float speed;
    public final Function1 finishHandler;
    /**
     * Declared last, but both calls in invoke pass it fourteenth, between releaseHandler and
     * label.
     */
    public final Context context;

    /**
     * Takes context as the last of its twenty-four parameters and sets kind to 0. A call that
     * lists context last builds kind 0, and one that lists it right after releaseHandler builds
     * kind 1; no other argument moves.
     */
    public FilmPlayerOverlayLambda(
            PlayerSidePanel panel,
            boolean fullscreen,
            int width,
            int height,
            Function1 leadingHandler,
            Function1 trailingHandler,
            Function1 centerHandler,
            float scale,
            boolean autoPlay,
            boolean muted,
            Function1 tapHandler,
            Function1 dragHandler,
            Function1 releaseHandler,
            String label,
            Function0 source,
            boolean looping,
            Function0 errorSource,
            Function0 endSource,
            Integer initialPosition,
            Function1 seekHandler,
            Function1 stateHandler,
            float speed,
            Function1 finishHandler,
            Context context) {
        this.kind = 0;
        this.panel = panel;
        this.fullscreen = fullscreen;
        this.width = width;
        this.height = height;
        this.leadingHandler = leadingHandler;
        this.trailingHandler = trailingHandler;
        this.centerHandler = centerHandler;
        this.scale = scale;
        this.autoPlay = autoPlay;
        this.muted = muted;
        this.tapHandler = tapHandler;
        this.dragHandler = dragHandler;
        this.releaseHandler = releaseHandler;
        this.label = label;
        this.source = source;
        this.looping = looping;
        this.errorSource = errorSource;
        this.endSource = endSource;
        this.initialPosition = initialPosition;
        this.seekHandler = seekHandler;
        this.stateHandler = stateHandler;
        this.speed = speed;
        this.finishHandler = finishHandler;
        this.context = context;
    }

    /**
     * Sets kind to 1. Its parameter order, with context fourteenth, matches the argument order
     * used in invoke.
     */
    public FilmPlayerOverlayLambda(
            PlayerSidePanel panel,
            boolean fullscreen,
            int width,
            int height,
            Function1 leadingHandler,
            Function1 trailingHandler,
            Function1 centerHandler,
            float scale,
            boolean autoPlay,
            boolean muted,
            Function1 tapHandler,
            Function1 dragHandler,
            Function1 releaseHandler,
            Context context,
            String label,
            Function0 source,
            boolean looping,
            Function0 errorSource,
            Function0 endSource,
            Integer initialPosition,
            Function1 seekHandler,
            Function1 stateHandler,
            float speed,
            Function1 finishHandler) {
        this.kind = 1;
        this.panel = panel;
        this.fullscreen = fullscreen;
        this.width = width;
        this.height = height;
        this.leadingHandler = leadingHandler;
        this.trailingHandler = trailingHandler;
        this.centerHandler = centerHandler;
        this.scale = scale;
        this.autoPlay = autoPlay;
        this.muted = muted;
        this.tapHandler = tapHandler;
        this.dragHandler = dragHandler;
        this.releaseHandler = releaseHandler;
        this.context = context;
        this.label = label;
        this.source = source;
        this.looping = looping;
        this.errorSource = errorSource;
        this.endSource = endSource;
        this.initialPosition = initialPosition;
        this.seekHandler = seekHandler;
        this.stateHandler = stateHandler;
        this.speed = speed;
        this.finishHandler = finishHandler;
    }

    @Override
    public final Object invoke(Object panelState, Object scope, Object flags) {
        switch (kind) {
            case 0:
                // Both branches pass identical arguments in identical order, and only the function
                // name differs, so any edit to the list must be mirrored in both.
                return FilmPlayerActivityKt.sideDrawerPanel(
                        panel,
                        fullscreen,
                        width,
                        height,
                        leadingHandler,
                        trailingHandler,
                        centerHandler,
                        scale,
                        autoPlay,
                        muted,
                        tapHandler,
                        dragHandler,
                        releaseHandler,
                        context,
                        label,
                        source,
                        looping,
                        errorSource,
                        endSource,
                        initialPosition,
                        seekHandler,
                        stateHandler,
                        speed,
                        finishHandler,
                        (SidePanelState) panelState,
                        (ComposeScope) scope,
                        (int) flags);
            default:
                // Reached for kind 1, the value the second constructor sets; the first
                // constructor's 0 never lands here.
                return FilmPlayerActivityKt.sideDrawerPanelContent(
                        panel,
                        fullscreen,
                        width,
                        height,
                        leadingHandler,
                        trailingHandler,
                        centerHandler,
                        scale,
                        autoPlay,
                        muted,
                        tapHandler,
                        dragHandler,
                        releaseHandler,
                        context,
                        label,
                        source,
                        looping,
                        errorSource,
                        endSource,
                        initialPosition,
                        seekHandler,
                        stateHandler,
                        speed,
                        finishHandler,
                        (SidePanelState) panelState,
                        (ComposeScope) scope,
                        (int) flags);
        }
    }
}
