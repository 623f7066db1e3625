package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.ComposeLambdaHolder;
import com.jp.runtime.shell.internal.ComposeScope;
import com.jp.runtime.shell.internal.ComposerImpl;
import com.jp.runtime.shell.internal.ContentLambda;
import com.jp.runtime.shell.internal.CoroutineBlock;
import com.jp.runtime.shell.internal.SurfaceDefaults;
import com.jp.runtime.shell.internal.SurfaceHost;
import com.jp.runtime.shell.internal.UnitValue;

/**
 * Shared lambda instances for the embedded player. Each is built once and returned unchanged by
 * its getter.
 */
public final class ComposableSingletons$EmbeddedFilmPlayerControllerKt {

    public static final ComposableSingletons$EmbeddedFilmPlayerControllerKt INSTANCE = new ComposableSingletons$EmbeddedFilmPlayerControllerKt();

    private static CoroutineBlock playerSurfaceLambda = new ComposeLambdaHolder(-964629465, new ContentLambda(4), false);
    /**
     * Skips only when bit 1 is set and bit 0 is clear. Wraps the loading overlay in a surface
     * coloured from the design tokens.
     */
    private static final UnitValue renderPlayerSurface(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            AppShellDesign appShellDesign = AppShellDesign.INSTANCE;
            long brandDefault = appShellDesign.getBrandDefault_0d7_KjU();
            long surfaceMedia = appShellDesign.getSurfaceMedia_0d7_KjU();
            long surfaceRaised = appShellDesign.getSurfaceRaised_0d7_KjU();
            // loadingOverlayLambda is read here at render time, not during static init. Its later
            // declaration still leaves it set by the time this runs.
            SurfaceHost.Surface(
                SurfaceDefaults.colors(
                brandDefault, surfaceMedia,
                appShellDesign.getTextPrimary_0d7_KjU(), surfaceRaised,
                appShellDesign.getTextPrimary_0d7_KjU(), -122882), null, null, loadingOverlayLambda, (ComposeScope) composeScope, 3072);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokePlayerSurface(ComposeScope composeScope, int i) {
        return renderPlayerSurface(composeScope, i);
    }


    private static CoroutineBlock loadingOverlayLambda = new ComposeLambdaHolder(-969965869, new ContentLambda(3), false);
    private static final UnitValue renderLoadingOverlay(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            // The text is a fixed literal, not a string resource, so it stays the same in every
            // locale.
            FilmPlayerActivityKt.PlayerLoadingOverlay(null, "加载中…", 0L, (ComposeScope) composeScope, 48, 5);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeLoadingOverlay(ComposeScope composeScope, int i) {
        return renderLoadingOverlay(composeScope, i);
    }

    public final CoroutineBlock getPlayerSurfaceLambda() {
        return playerSurfaceLambda;
    }

    public final CoroutineBlock getLoadingOverlayLambda() {
        return loadingOverlayLambda;
    }
}
