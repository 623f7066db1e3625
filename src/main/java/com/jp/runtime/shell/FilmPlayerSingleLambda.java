/*
 * Holds twenty-four captured values for settings, layout and callbacks, and serves single-argument
 * calls. invoke casts its one argument to PlaceholderMarker and passes it, after all the fields,
 * to portraitSettingsSheetItem for kind 0 or portraitSettingsSheetContent otherwise. The fields
 * never change after construction, so repeated calls pass identical values and only the receiver
 * varies.
 */
package com.jp.runtime.shell;

import android.content.Context;

import com.jp.runtime.shell.internal.Function0;
import com.jp.runtime.shell.internal.Function1;
import com.jp.runtime.shell.internal.PlaceholderMarker;

public final class FilmPlayerSingleLambda implements Function1 {
    /**
     * Fixed by which constructor runs, 0 or 1; invoke sends any non-zero value to the content
     * function.
     */
    public final int kind;
    public final PlayerSidePanel panel;
    public final boolean fullscreen;
    public final int width;
    public final int height;
    public final Function1 leadingHandler;
    public final Function1 trailingHandler;
    public final Function1 centerHandler;
    public final float scale;
    public final boolean autoPlay;
    public final boolean muted;
    /**
     * tapHandler, dragHandler and releaseHandler are Function1 values, passed on uncalled and in
     * that order, ahead of context.
     */
    public final Function1 tapHandler;
    public final Function1 dragHandler;
    public final Function1 releaseHandler;
    /**
     * Declared before label, matching the position in which invoke passes it.
     */
    public final Context context;
    public final String label;
    /**
     * source, errorSource and endSource are stored and forwarded but never invoked by this class.
     */
    public final Function0 source;
    public final boolean looping;
    public final Function0 errorSource;
    public final Function0 endSource;
    /**
     * May be null; it is forwarded as an Integer without unboxing, so nothing here throws for it.
     */
    public final Integer initialPosition;
    public final Function1 seekHandler;
    public final Function1 stateHandler;
    /**
     * Forwarded as given; no range is applied to speed or scale here.
     */
    public final float speed;
    public final Function1 finishHandler;

    /**
     * Sets kind 0. context comes fourteenth, right after releaseHandler, the same place invoke
     * passes it.
     */
    public FilmPlayerSingleLambda(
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

    /**
     * Sets kind 1 and takes context last. Apart from that shift the parameters match the first
     * constructor, so where the one Context argument sits decides which kind a call builds.
     */
    public FilmPlayerSingleLambda(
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

    @Override
    public final Object invoke(Object receiver) {
        switch (kind) {
            case 0:
                // Both branches pass the same twenty-five arguments: the twenty-four fields in a
                // fixed order with context fourteenth, then the receiver last. Keep the two lists
                // in step when changing either.
                return FilmPlayerActivityKt.portraitSettingsSheetItem(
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
                        (PlaceholderMarker) receiver);
            // Covers kind 1, the only other value a constructor sets.
            default:
                return FilmPlayerActivityKt.portraitSettingsSheetContent(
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
                        (PlaceholderMarker) receiver);
        }
    }
}
