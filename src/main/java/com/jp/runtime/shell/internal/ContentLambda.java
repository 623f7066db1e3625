/*
 * Lets one class stand for many composable lambdas that take no arguments. Each instance holds an
 * id, and when invoked with a composer and change flags it forwards both to the matching singleton
 * body in the embedded player controller or the player activity. The id is fixed at construction,
 * so one instance always runs the same body. Ids 3 to 18 are mapped, and any other id fails only
 * when invoked, not when constructed.
 */
package com.jp.runtime.shell.internal;

import androidx.compose.runtime.Composer;

import com.jp.runtime.shell.ComposableSingletons$EmbeddedFilmPlayerControllerKt;
import com.jp.runtime.shell.ComposableSingletons$FilmPlayerActivityKt;

import kotlin.jvm.functions.Function2;

/** Merged bodies of argument-free composable lambdas; the id picks which one. */
public final class ContentLambda implements Function2<Composer, Integer, Object> {
    /**
     * Picks the body in invoke and never changes after construction, so every recomposition of
     * this instance runs the same lambda.
     */
    private final int id;

    public ContentLambda(int id) {
        this.id = id;
    }

    @Override
    public Object invoke(Composer composer, Integer changed) {
        // Returns whatever the forwarded body returns, and the composer and changed flags pass
        // through untouched; for example, id 5 runs the next-episode icon body and id 17 the
        // backdrop close icon.
        switch (id) {
            case 3:
                // Ids 3 and 4 belong to the embedded player controller, and ids 5 to 18 to the
                // player activity.
                return ComposableSingletons$EmbeddedFilmPlayerControllerKt.invokeLoadingOverlay(composer, changed);
            case 4:
                return ComposableSingletons$EmbeddedFilmPlayerControllerKt.invokePlayerSurface(composer, changed);
            case 5:
                return ComposableSingletons$FilmPlayerActivityKt.invokeNextEpisodeIcon(composer, changed);
            case 6:
                return ComposableSingletons$FilmPlayerActivityKt.invokeFullscreenIcon(composer, changed);
            case 7:
                return ComposableSingletons$FilmPlayerActivityKt.invokeFullscreenLabel(composer, changed);
            case 8:
                return ComposableSingletons$FilmPlayerActivityKt.invokeBackIcon(composer, changed);
            case 9:
                return ComposableSingletons$FilmPlayerActivityKt.invokePanelCloseIcon(composer, changed);
            case 10:
                return ComposableSingletons$FilmPlayerActivityKt.invokeCloseButton(composer, changed);
            case 11:
                return ComposableSingletons$FilmPlayerActivityKt.invokeOverlayCloseIcon(composer, changed);
            case 12:
                return ComposableSingletons$FilmPlayerActivityKt.invokeCloseWide(composer, changed);
            case 13:
                return ComposableSingletons$FilmPlayerActivityKt.invokeFullscreenMark(composer, changed);
            case 14:
                return ComposableSingletons$FilmPlayerActivityKt.invokeDanmakuNotice(composer, changed);
            case 15:
                return ComposableSingletons$FilmPlayerActivityKt.invokeDismissButton(composer, changed);
            case 16:
                return ComposableSingletons$FilmPlayerActivityKt.invokeCloseIcon(composer, changed);
            case 17:
                return ComposableSingletons$FilmPlayerActivityKt.invokeBackdropCloseIcon(composer, changed);
            case 18:
                return ComposableSingletons$FilmPlayerActivityKt.invokeFullscreenToggle(composer, changed);
            default:
                // Reached for ids below 3 or above 18, so a wrongly built instance fails at its
                // first composition.
                throw new IllegalStateException("Unknown lambda " + id);
        }
    }
}
