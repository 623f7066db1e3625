/*
 * Holds two shared composable bodies for the embedded film player. renderPlayerSurface builds a
 * dark color scheme from AppShellDesign colors, wraps content in SurfaceHost.MaterialTheme and
 * passes loadingOverlayLambda as that content. renderLoadingOverlay shows
 * FilmPlayerActivityKt.PlayerLoadingOverlay with a fixed label literal. Each static lambda is
 * built once at class initialization and returned unchanged by its getter, and the public invoke
 * methods forward to the private bodies.
 */
package com.jp.runtime.shell;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.jp.runtime.shell.internal.ContentLambda;
import com.jp.runtime.shell.internal.SurfaceDefaults;
import com.jp.runtime.shell.internal.SurfaceHost;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$EmbeddedFilmPlayerControllerKt {

    public static final ComposableSingletons$EmbeddedFilmPlayerControllerKt INSTANCE = new ComposableSingletons$EmbeddedFilmPlayerControllerKt();

    private static Function2 playerSurfaceLambda = ComposableLambdaKt.composableLambdaInstance(-964629465, false, new ContentLambda(4));
    private static final Unit renderPlayerSurface(Composer composeScope, int i) {
        // z is false only when the low two bits of i equal 2. For example, i = 2 gives false and
        // lets shouldExecute skip, while i = 3 gives true.
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            AppShellDesign appShellDesign = AppShellDesign.INSTANCE;
            long brandDefault = appShellDesign.getBrandDefault_0d7_KjU();
            long surfaceMedia = appShellDesign.getSurfaceMedia_0d7_KjU();
            long surfaceRaised = appShellDesign.getSurfaceRaised_0d7_KjU();
            // TextPrimary fills two slots of the scheme. loadingOverlayLambda is read when this
            // body runs, not when playerSurfaceLambda is built, so once class initialization has
            // finished it is set even though it is declared later.
            SurfaceHost.MaterialTheme(
                SurfaceDefaults.darkColorScheme(
                brandDefault, surfaceMedia,
                appShellDesign.getTextPrimary_0d7_KjU(), surfaceRaised,
                appShellDesign.getTextPrimary_0d7_KjU(), -122882), null, null, loadingOverlayLambda, composeScope, 3072);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokePlayerSurface(Composer composeScope, int i) {
        return renderPlayerSurface(composeScope, i);
    }


    private static Function2 loadingOverlayLambda = ComposableLambdaKt.composableLambdaInstance(-969965869, false, new ContentLambda(3));
    private static final Unit renderLoadingOverlay(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            // Only the label literal and the flag values 48 and 5 are given; the other arguments
            // are null or 0L.
            FilmPlayerActivityKt.PlayerLoadingOverlay(null, "加载中…", 0L, composeScope, 48, 5);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeLoadingOverlay(Composer composeScope, int i) {
        return renderLoadingOverlay(composeScope, i);
    }

    public final Function2 getPlayerSurfaceLambda() {
        return playerSurfaceLambda;
    }

    public final Function2 getLoadingOverlayLambda() {
        return loadingOverlayLambda;
    }
}
