/*
 * Supplies one shared composable lambda for the back-arrow icon, built once in the static
 * initializer and handed out through a getter. Drawing goes through the shared content method,
 * which draws the arrow drawable tinted with the on-media text color from ShortsDesign when the
 * composer says to execute, and otherwise skips the group.
 */
package com.jp.runtime.shorts;

import com.jp.runtime.shorts.internal.ComposableLambda;
import com.jp.runtime.shorts.internal.Composer;
import com.jp.runtime.shorts.internal.ComposerImpl;
import com.jp.runtime.shorts.internal.Function2;
import com.jp.runtime.shorts.internal.IconRenderer;
import com.jp.runtime.shorts.internal.IndexedLambda;
import com.jp.runtime.shorts.internal.StateFlowFactory;
import com.jp.runtime.shorts.internal.Unit;

public final class ComposableSingletons$ShortsActivityKt {

    public static final ComposableSingletons$ShortsActivityKt INSTANCE = new ComposableSingletons$ShortsActivityKt();

    private static Function2 backArrowLambda;

    static {
        // The shared ComposableLambda is created once when the class loads, so every caller of the
        // getter receives the same instance.
        final int i = 1;
        IndexedLambda lambdaBody = new IndexedLambda(i);
        final int j = -172320239;
        final boolean b = false;
        backArrowLambda = new ComposableLambda(j, lambdaBody, b);
    }

    public final Function2 getLambda$_172320239$shorts_runtime() {
        return backArrowLambda;
    }

    /**
     * 返回箭头图标，使用媒体层上的文字颜色着色。
     */
    public static Unit drawBackArrow(final Composer composer, final int changed) {
        return drawBackArrowContent(composer, changed);
    }

    private static final Unit drawBackArrowContent(final Composer composer, final int changed) {
        ComposerImpl composerImpl = (ComposerImpl) composer;
        // The first argument is the lowest bit of changed; the second tests whether the low two
        // bits differ from 2, so changed 2 gives (0, false) and changed 3 gives (1, true).
        if (composerImpl.shouldExecute(changed & 1, (changed & 3) != 2)) {
            IconRenderer.icon(StateFlowFactory.painterResource(R.drawable.ic_jp_arrow_back, composerImpl),
                    "\u8fd4\u56de", null, ShortsDesign.INSTANCE.getTextOnMedia_0d7_KjU(), composerImpl, 56, 4);
        } else {
            // When not executing, the group is skipped so the previously drawn icon stays as it
            // was.
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
