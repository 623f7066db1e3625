/*
 * Lets one class stand for many composable lambdas that take a receiver scope. The id, fixed at
 * construction, picks which singleton body invoke forwards to. The untyped scope is cast to what
 * that body expects: a box-with-constraints scope for the splash status, a SliderState for the
 * slider pieces, and a RowScope for the buttons and menu items. Ids 2 to 14 are mapped, and any
 * other id fails only when invoked.
 */
package com.jp.runtime.shell.internal;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.SliderState;
import androidx.compose.runtime.Composer;

import com.jp.runtime.shell.ComposableSingletons$BrandSplashOverlayKt;
import com.jp.runtime.shell.ComposableSingletons$FilmPlayerActivityKt;

import kotlin.jvm.functions.Function3;

/** Merged bodies of composable lambdas with a receiver scope; the id picks which one. */
public final class ScopedContentLambda implements Function3<Object, Composer, Integer, Object> {
    /**
     * Chooses both the body and the cast applied to the scope, and never changes after
     * construction.
     */
    private final int id;

    public ScopedContentLambda(int id) {
        this.id = id;
    }

    @Override
    public Object invoke(Object scope, Composer composer, Integer changed) {
        switch (id) {
            case 2:
                // Only this case wraps its arguments, putting the scope in
                // BoxWithConstraintsScopeImpl and the composer in ActiveComposer, because the
                // splash status body takes those wrappers.
                return ComposableSingletons$BrandSplashOverlayKt.invokeSplashStatus(
                        new BoxWithConstraintsScopeImpl((androidx.compose.foundation.layout.BoxWithConstraintsScope) scope),
                        new ActiveComposer(composer), changed);
            case 3:
                // Ids 3 to 6 cast the scope to SliderState, so a scope of another type throws
                // ClassCastException before the body runs.
                return ComposableSingletons$FilmPlayerActivityKt.invokeBorderedContainer((SliderState) scope, composer, changed);
            case 4:
                return ComposableSingletons$FilmPlayerActivityKt.invokeSeekTrack((SliderState) scope, composer, changed);
            case 5:
                return ComposableSingletons$FilmPlayerActivityKt.invokeBorderedBackdrop((SliderState) scope, composer, changed);
            case 6:
                return ComposableSingletons$FilmPlayerActivityKt.invokeProgressSlider((SliderState) scope, composer, changed);
            case 7:
                // Ids 7 to 14 cast the scope to RowScope in the same way.
                return ComposableSingletons$FilmPlayerActivityKt.invokeEpisodeButton((RowScope) scope, composer, changed);
            case 8:
                return ComposableSingletons$FilmPlayerActivityKt.invokeMoreDevicesButton((RowScope) scope, composer, changed);
            case 9:
                return ComposableSingletons$FilmPlayerActivityKt.invokeDisconnectCastButton((RowScope) scope, composer, changed);
            case 10:
                return ComposableSingletons$FilmPlayerActivityKt.invokeMoreDevicesItem((RowScope) scope, composer, changed);
            case 11:
                return ComposableSingletons$FilmPlayerActivityKt.invokeDisconnectCastItem((RowScope) scope, composer, changed);
            case 12:
                return ComposableSingletons$FilmPlayerActivityKt.invokePlaybackSpeedButton((RowScope) scope, composer, changed);
            case 13:
                return ComposableSingletons$FilmPlayerActivityKt.invokeQualityMenuButton((RowScope) scope, composer, changed);
            case 14:
                return ComposableSingletons$FilmPlayerActivityKt.invokeEpisodeListButton((RowScope) scope, composer, changed);
            default:
                // Reached for ids below 2 or above 14.
                throw new IllegalStateException("Unknown lambda " + id);
        }
    }
}
