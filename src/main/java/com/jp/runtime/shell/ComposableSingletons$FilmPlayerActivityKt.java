/*
 * Supplies shared composable bodies for the film player screen: icons drawn from ic_jp_*
 * drawables, two Slider bodies and two small round boxes taking a SliderState, and text labels
 * taking a RowScope. Each body is a static lambda built once at class initialization and returned
 * unchanged by its getter, and a public invoke method forwards to each private render method.
 * Every render method first uses its int flag argument to decide whether to run. If it runs, it
 * emits a single Icon, Slider, Box or Text styled from AppShellDesign and ColorHelper; otherwise
 * it calls skipToGroupEnd so the earlier output stays. Several bodies have the same contents and
 * differ only in the arguments used to create their lambda instances.
 */
package com.jp.runtime.shell;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material3.SliderState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.draw.ClipKt;
import androidx.compose.ui.graphics.RectangleShapeKt;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

import com.jp.runtime.shell.internal.BackgroundModifiers;
import com.jp.runtime.shell.internal.ColorHelper;
import com.jp.runtime.shell.internal.ContentLambda;
import com.jp.runtime.shell.internal.IconComposables;
import com.jp.runtime.shell.internal.ModifierSizing;
import com.jp.runtime.shell.internal.ScopedContentLambda;
import com.jp.runtime.shell.internal.SliderDefaults;
import com.jp.runtime.shell.internal.TextComposable;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$FilmPlayerActivityKt {

    public static final ComposableSingletons$FilmPlayerActivityKt INSTANCE = new ComposableSingletons$FilmPlayerActivityKt();

    /**
     * Built once with a fixed key and content index; getBackIconLambda returns this same instance
     * on every call.
     */
    private static Function2 backIconLambda = ComposableLambdaKt.composableLambdaInstance(-1212100919, false, new ContentLambda(8));
    /**
     * Draws ic_jp_arrow_back tinted with TextOnMedia and passes a null modifier, unlike the close
     * icons, which set an explicit size.
     */
    private static final Unit renderBackIcon(Composer composeScope, int i) {
        // z is false only when i & 3 equals 2. In that case shouldExecute may decline and the else
        // branch keeps the previous output; i = 0, 1 or 3 all give z = true.
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_arrow_back, composeScope, 0), "返回", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), composeScope, 56, 4);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Public forwarder; like every invoke method here, it passes its arguments unchanged to the
     * private body.
     */
    public static Unit invokeBackIcon(Composer composeScope, int i) {
        return renderBackIcon(composeScope, i);
    }

    private static Function2 overlayCloseIconLambda = ComposableLambdaKt.composableLambdaInstance(1527354363, false, new ContentLambda(11));
    /**
     * Close icon: ic_jp_close at 24 dp, tinted ColorHelper.White, with flags 3512 and 0.
     * renderCloseWide, renderCloseButton, renderDismissButton, renderPanelCloseIcon,
     * renderBackdropCloseIcon and renderCloseIcon have exactly the same body, so a visual change
     * made to one of these seven must be repeated in the others to keep them alike.
     */
    private static final Unit renderOverlayCloseIcon(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_close, composeScope, 0), "关闭", ModifierSizing.size(Modifier.Companion, 24.0f), ColorHelper.White, composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeOverlayCloseIcon(Composer composeScope, int i) {
        return renderOverlayCloseIcon(composeScope, i);
    }

    private static Function2 fullscreenToggleLambda = ComposableLambdaKt.composableLambdaInstance(-580157108, false, new ContentLambda(18));
    /**
     * Draws ic_jp_fullscreen at 25 dp in TextOnMedia with flags 440 and 0. renderFullscreenIcon is
     * identical. renderFullscreenLabel and renderFullscreenMark draw the same drawable without a
     * size modifier.
     */
    private static final Unit renderFullscreenToggle(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_fullscreen, composeScope, 0), "全屏", ModifierSizing.size(Modifier.Companion, 25.0f), AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), composeScope, 440, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeFullscreenToggle(Composer composeScope, int i) {
        return renderFullscreenToggle(composeScope, i);
    }

    private static Function2 fullscreenIconLambda = ComposableLambdaKt.composableLambdaInstance(-2024222737, false, new ContentLambda(6));
    /**
     * Same drawable, size, tint and flags as renderFullscreenToggle.
     */
    private static final Unit renderFullscreenIcon(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_fullscreen, composeScope, 0), "全屏", ModifierSizing.size(Modifier.Companion, 25.0f), AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), composeScope, 440, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeFullscreenIcon(Composer composeScope, int i) {
        return renderFullscreenIcon(composeScope, i);
    }

    private static Function2 nextEpisodeIconLambda = ComposableLambdaKt.composableLambdaInstance(-859460932, false, new ContentLambda(5));
    /**
     * Draws ic_jp_skip_next unsized in TextOnMedia, following the back icon's argument pattern of
     * null modifier and flags 56 and 4.
     */
    private static final Unit renderNextEpisodeIcon(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_skip_next, composeScope, 0), "下一集", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), composeScope, 56, 4);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeNextEpisodeIcon(Composer composeScope, int i) {
        return renderNextEpisodeIcon(composeScope, i);
    }

    private static Function2 closeWideLambda = ComposableLambdaKt.composableLambdaInstance(-1222113115, false, new ContentLambda(12));
    private static final Unit renderCloseWide(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_close, composeScope, 0), "关闭", ModifierSizing.size(Modifier.Companion, 24.0f), ColorHelper.White, composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeCloseWide(Composer composeScope, int i) {
        return renderCloseWide(composeScope, i);
    }

    private static Function2 closeButtonLambda = ComposableLambdaKt.composableLambdaInstance(1173644383, false, new ContentLambda(10));
    private static final Unit renderCloseButton(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_close, composeScope, 0), "关闭", ModifierSizing.size(Modifier.Companion, 24.0f), ColorHelper.White, composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeCloseButton(Composer composeScope, int i) {
        return renderCloseButton(composeScope, i);
    }

    private static Function2 danmakuNoticeLambda = ComposableLambdaKt.composableLambdaInstance(-2092811238, false, new ContentLambda(14));
    /**
     * Draws ic_jp_danmaku at 28 dp, the largest icon here, tinted with ColorHelper.copy of
     * TextOnMedia and factor 0.82, where the other media icons use TextOnMedia unchanged.
     */
    private static final Unit renderDanmakuNotice(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_danmaku, composeScope, 0), "弹幕功能即将上线", ModifierSizing.size(Modifier.Companion, 28.0f), ColorHelper.copy(AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), 0.82f), composeScope, 440, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeDanmakuNotice(Composer composeScope, int i) {
        return renderDanmakuNotice(composeScope, i);
    }

    private static Function2 dismissButtonLambda = ComposableLambdaKt.composableLambdaInstance(1252366686, false, new ContentLambda(15));
    private static final Unit renderDismissButton(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_close, composeScope, 0), "关闭", ModifierSizing.size(Modifier.Companion, 24.0f), ColorHelper.White, composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeDismissButton(Composer composeScope, int i) {
        return renderDismissButton(composeScope, i);
    }

    private static Function2 panelCloseIconLambda = ComposableLambdaKt.composableLambdaInstance(989425206, false, new ContentLambda(9));
    private static final Unit renderPanelCloseIcon(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_close, composeScope, 0), "关闭", ModifierSizing.size(Modifier.Companion, 24.0f), ColorHelper.White, composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokePanelCloseIcon(Composer composeScope, int i) {
        return renderPanelCloseIcon(composeScope, i);
    }

    private static Function2 backdropCloseIconLambda = ComposableLambdaKt.composableLambdaInstance(-1248866614, false, new ContentLambda(17));
    private static final Unit renderBackdropCloseIcon(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_close, composeScope, 0), "关闭", ModifierSizing.size(Modifier.Companion, 24.0f), ColorHelper.White, composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeBackdropCloseIcon(Composer composeScope, int i) {
        return renderBackdropCloseIcon(composeScope, i);
    }

    private static Function2 closeIconLambda = ComposableLambdaKt.composableLambdaInstance(-275897035, false, new ContentLambda(16));
    private static final Unit renderCloseIcon(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_close, composeScope, 0), "关闭", ModifierSizing.size(Modifier.Companion, 24.0f), ColorHelper.White, composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeCloseIcon(Composer composeScope, int i) {
        return renderCloseIcon(composeScope, i);
    }

    private static Function3 progressSliderLambda = ComposableLambdaKt.composableLambdaInstance(1668710345, false, new ScopedContentLambda(6));
    /**
     * Slider body. Its argument is a SliderState, and unlike the Function2 bodies it first records
     * whether that state changed before deciding to run.
     */
    private static final Unit renderProgressSlider(SliderState layoutScope, Composer composeScope, int i) {
        // getClass on a null state throws NullPointerException, so a missing state fails before
        // any composer call.
        layoutScope.getClass();
        // Runs only when bits 1 and 2 of i are both clear. Bit 8 picks the test: clear uses
        // changed, which compares by equality, and set uses changedInstance. A change merges 4
        // into i, no change merges 2.
        if ((i & 6) == 0) {
            i |= ((i & 8) == 0 ? (composeScope).changed(layoutScope) : (composeScope).changedInstance(layoutScope)) ? 4 : 2;
        }
        // z is false only when i & 19 equals 18, meaning the state was reported unchanged and bit
        // 16 is set. For example, i = 18 gives false, while i = 20 (changed plus 16) gives 16
        // after masking, so it runs.
        boolean z = (i & 19) != 18;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            // A 3 dp high Slider; the colors come from BrandDefault and ColorHelper.White copied
            // with 0.42. The state's change bits (i & 14) are passed on, combined with a fixed
            // mask.
            SliderDefaults.INSTANCE.Slider(layoutScope, ModifierSizing.height(Modifier.Companion, 3.0f), false, SliderDefaults.colors(0L, AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), ColorHelper.copy(ColorHelper.White, 0.42f), composeScope, 1013), null, null, 0.0f, 0.0f, composeScope, (i & 14) | 0x6000038, 244);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeProgressSlider(SliderState layoutScope, Composer composeScope, int i) {
        return renderProgressSlider(layoutScope, composeScope, i);
    }

    private static Function2 fullscreenLabelLambda = ComposableLambdaKt.composableLambdaInstance(-747954761, false, new ContentLambda(7));
    private static final Unit renderFullscreenLabel(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_fullscreen, composeScope, 0), "全屏", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), composeScope, 56, 4);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeFullscreenLabel(Composer composeScope, int i) {
        return renderFullscreenLabel(composeScope, i);
    }

    private static Function2 fullscreenMarkLambda = ComposableLambdaKt.composableLambdaInstance(1361614954, false, new ContentLambda(13));
    private static final Unit renderFullscreenMark(Composer composeScope, int i) {
        boolean z = (i & 3) != 2;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            IconComposables.Icon(PainterResources_androidKt.painterResource(R.drawable.ic_jp_fullscreen, composeScope, 0), "全屏", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), composeScope, 56, 4);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeFullscreenMark(Composer composeScope, int i) {
        return renderFullscreenMark(composeScope, i);
    }

    private static Function3 borderedContainerLambda = ComposableLambdaKt.composableLambdaInstance(273834039, false, new ScopedContentLambda(3));
    /**
     * Round marker body. Apart from the null check it never compares the state, so z depends only
     * on bits 0 and 4 and is false only when i & 17 equals 16.
     */
    private static final Unit renderBorderedContainer(SliderState layoutScope, Composer composeScope, int i) {
        layoutScope.getClass();
        boolean z = (i & 17) != 16;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            // A 15 dp box is clipped to a circle before the rectangular BrandDefault background is
            // added. Because the fill is drawn inside the clip, the visible marker is round.
            // Changing the order of clip and background would show a square.
            BoxKt.Box(BackgroundModifiers.background(ClipKt.clip(ModifierSizing.size(Modifier.Companion, 15.0f), RoundedCornerShapeKt.getCircleShape()), AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), RectangleShapeKt.getRectangleShape()), composeScope, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeBorderedContainer(SliderState layoutScope, Composer composeScope, int i) {
        return renderBorderedContainer(layoutScope, composeScope, i);
    }

    private static Function3 borderedBackdropLambda = ComposableLambdaKt.composableLambdaInstance(-2083400184, false, new ScopedContentLambda(5));
    /**
     * Same contents and flag handling as renderBorderedContainer: a 15 dp round BrandDefault box.
     */
    private static final Unit renderBorderedBackdrop(SliderState layoutScope, Composer composeScope, int i) {
        layoutScope.getClass();
        boolean z = (i & 17) != 16;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            BoxKt.Box(BackgroundModifiers.background(ClipKt.clip(ModifierSizing.size(Modifier.Companion, 15.0f), RoundedCornerShapeKt.getCircleShape()), AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), RectangleShapeKt.getRectangleShape()), composeScope, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeBorderedBackdrop(SliderState layoutScope, Composer composeScope, int i) {
        return renderBorderedBackdrop(layoutScope, composeScope, i);
    }

    private static Function3 seekTrackLambda = ComposableLambdaKt.composableLambdaInstance(-1629626056, false, new ScopedContentLambda(4));
    /**
     * Same contents and flag handling as renderProgressSlider, including the
     * changed/changedInstance choice on bit 8 and the forwarded i & 14 bits.
     */
    private static final Unit renderSeekTrack(SliderState layoutScope, Composer composeScope, int i) {
        layoutScope.getClass();
        if ((i & 6) == 0) {
            i |= ((i & 8) == 0 ? (composeScope).changed(layoutScope) : (composeScope).changedInstance(layoutScope)) ? 4 : 2;
        }
        boolean z = (i & 19) != 18;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            SliderDefaults.INSTANCE.Slider(layoutScope, ModifierSizing.height(Modifier.Companion, 3.0f), false, SliderDefaults.colors(0L, AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), ColorHelper.copy(ColorHelper.White, 0.42f), composeScope, 1013), null, null, 0.0f, 0.0f, composeScope, (i & 14) | 0x6000038, 244);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeSeekTrack(SliderState layoutScope, Composer composeScope, int i) {
        return renderSeekTrack(layoutScope, composeScope, i);
    }

    private static Function3 episodeListButtonLambda = ComposableLambdaKt.composableLambdaInstance(1451066994, false, new ScopedContentLambda(14));
    /**
     * RowScope label bodies only null-check their scope and decide with i & 17 as the round
     * markers do. This one shows its escaped literal in TextOnMedia at 13 sp, normal weight.
     */
    private static final Unit renderEpisodeListButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            TextComposable.Text("\u9009\u96c6", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), TextUnitKt.getSp(13), FontWeight.Companion.getNormal(), 0L, null, 0L, 0, false, 0, 0, null, composeScope, 1597446, 0, 262058);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeEpisodeListButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        return renderEpisodeListButton(offlineControlsRowState, composeScope, i);
    }

    private static Function3 episodeButtonLambda = ComposableLambdaKt.composableLambdaInstance(1248157275, false, new ScopedContentLambda(7));
    /**
     * Same escaped literal as renderEpisodeListButton but at 16 sp with medium weight, so the two
     * render at different sizes.
     */
    private static final Unit renderEpisodeButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            TextComposable.Text("\u9009\u96c6", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), TextUnitKt.getSp(16), FontWeight.Companion.getMedium(), 0L, null, 0L, 0, false, 0, 0, null, composeScope, 1597446, 0, 262058);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeEpisodeButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        return renderEpisodeButton(offlineControlsRowState, composeScope, i);
    }

    private static Function3 playbackSpeedButtonLambda = ComposableLambdaKt.composableLambdaInstance(1253740696, false, new ScopedContentLambda(12));
    /**
     * Text in ColorHelper.White copied with 0.82, with no size or weight given (0L and null).
     * renderQualityMenuButton uses the same style and differs only in its literal.
     */
    private static final Unit renderPlaybackSpeedButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            TextComposable.Text("\u500d\u901f\u8bbe\u7f6e", null, ColorHelper.copy(ColorHelper.White, 0.82f), 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composeScope, 390, 0, 262138);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokePlaybackSpeedButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        return renderPlaybackSpeedButton(offlineControlsRowState, composeScope, i);
    }

    private static Function3 qualityMenuButtonLambda = ComposableLambdaKt.composableLambdaInstance(-1848779249, false, new ScopedContentLambda(13));
    /**
     * Same style and flags as renderPlaybackSpeedButton; only the text literal differs.
     */
    private static final Unit renderQualityMenuButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            TextComposable.Text("\u753b\u8d28\u8bbe\u7f6e", null, ColorHelper.copy(ColorHelper.White, 0.82f), 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composeScope, 390, 0, 262138);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeQualityMenuButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        return renderQualityMenuButton(offlineControlsRowState, composeScope, i);
    }

    private static Function3 moreDevicesItemLambda = ComposableLambdaKt.composableLambdaInstance(112862090, false, new ScopedContentLambda(10));
    /**
     * 14 sp text using white copied with 0.86. renderMoreDevicesButton shows the same literal at
     * the same size with 0.82, so that factor is their only difference.
     */
    private static final Unit renderMoreDevicesItem(RowScope offlineControlsRowState, Composer composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            TextComposable.Text("\u66f4\u591a\u8bbe\u5907\uff08\u7cfb\u7edf\u9009\u62e9\u5668\uff09", null, ColorHelper.copy(ColorHelper.White, 0.86f), TextUnitKt.getSp(14), null, 0L, null, 0L, 0, false, 0, 0, null, composeScope, 24966, 0, 262122);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeMoreDevicesItem(RowScope offlineControlsRowState, Composer composeScope, int i) {
        return renderMoreDevicesItem(offlineControlsRowState, composeScope, i);
    }

    private static Function3 moreDevicesButtonLambda = ComposableLambdaKt.composableLambdaInstance(-1042427069, false, new ScopedContentLambda(8));
    /**
     * Same literal and 14 sp size as renderMoreDevicesItem, with the colour factor 0.82 instead of
     * 0.86.
     */
    private static final Unit renderMoreDevicesButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            TextComposable.Text("\u66f4\u591a\u8bbe\u5907\uff08\u7cfb\u7edf\u9009\u62e9\u5668\uff09", null, ColorHelper.copy(ColorHelper.White, 0.82f), TextUnitKt.getSp(14), null, 0L, null, 0L, 0, false, 0, 0, null, composeScope, 24966, 0, 262122);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeMoreDevicesButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        return renderMoreDevicesButton(offlineControlsRowState, composeScope, i);
    }

    private static Function3 disconnectCastItemLambda = ComposableLambdaKt.composableLambdaInstance(1805317775, false, new ScopedContentLambda(11));
    /**
     * BrandDefault text at 14 sp; renderDisconnectCastButton has exactly the same body.
     */
    private static final Unit renderDisconnectCastItem(RowScope offlineControlsRowState, Composer composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            TextComposable.Text("\u65ad\u5f00\u6295\u5c4f", null, AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), TextUnitKt.getSp(14), null, 0L, null, 0L, 0, false, 0, 0, null, composeScope, 24582, 0, 262122);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeDisconnectCastItem(RowScope offlineControlsRowState, Composer composeScope, int i) {
        return renderDisconnectCastItem(offlineControlsRowState, composeScope, i);
    }

    private static Function3 disconnectCastButtonLambda = ComposableLambdaKt.composableLambdaInstance(1478698312, false, new ScopedContentLambda(9));
    /**
     * Identical in literal, colour, size and flags to renderDisconnectCastItem.
     */
    private static final Unit renderDisconnectCastButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        Composer composerImpl = composeScope;
        if (composerImpl.shouldExecute(z, i & 1)) {
            TextComposable.Text("\u65ad\u5f00\u6295\u5c4f", null, AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), TextUnitKt.getSp(14), null, 0L, null, 0L, 0, false, 0, 0, null, composeScope, 24582, 0, 262122);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static Unit invokeDisconnectCastButton(RowScope offlineControlsRowState, Composer composeScope, int i) {
        return renderDisconnectCastButton(offlineControlsRowState, composeScope, i);
    }

    /**
     * Returns the static instance unchanged; no getter here builds or caches anything, so every
     * call yields the object created at class initialization.
     */
    public final Function3 getBorderedContainerLambda() {
        return borderedContainerLambda;
    }

    public final Function3 getBorderedBackdropLambda() {
        return borderedBackdropLambda;
    }

    public final Function3 getEpisodeListButtonLambda() {
        return episodeListButtonLambda;
    }

    public final Function3 getEpisodeButtonLambda() {
        return episodeButtonLambda;
    }

    public final Function3 getPlaybackSpeedButtonLambda() {
        return playbackSpeedButtonLambda;
    }

    public final Function3 getQualityMenuButtonLambda() {
        return qualityMenuButtonLambda;
    }

    public final Function3 getMoreDevicesItemLambda() {
        return moreDevicesItemLambda;
    }

    public final Function3 getMoreDevicesButtonLambda() {
        return moreDevicesButtonLambda;
    }

    public final Function3 getDisconnectCastItemLambda() {
        return disconnectCastItemLambda;
    }

    public final Function3 getDisconnectCastButtonLambda() {
        return disconnectCastButtonLambda;
    }

    public final Function2 getBackIconLambda() {
        return backIconLambda;
    }

    public final Function2 getOverlayCloseIconLambda() {
        return overlayCloseIconLambda;
    }

    public final Function2 getFullscreenToggleLambda() {
        return fullscreenToggleLambda;
    }

    public final Function2 getFullscreenIconLambda() {
        return fullscreenIconLambda;
    }

    public final Function2 getNextEpisodeIconLambda() {
        return nextEpisodeIconLambda;
    }

    public final Function2 getCloseWideLambda() {
        return closeWideLambda;
    }

    public final Function2 getCloseButtonLambda() {
        return closeButtonLambda;
    }

    public final Function2 getDanmakuNoticeLambda() {
        return danmakuNoticeLambda;
    }

    public final Function2 getDismissButtonLambda() {
        return dismissButtonLambda;
    }

    public final Function2 getPanelCloseIconLambda() {
        return panelCloseIconLambda;
    }

    public final Function2 getBackdropCloseIconLambda() {
        return backdropCloseIconLambda;
    }

    public final Function3 getProgressSliderLambda() {
        return progressSliderLambda;
    }

    public final Function2 getFullscreenLabelLambda() {
        return fullscreenLabelLambda;
    }

    public final Function2 getFullscreenMarkLambda() {
        return fullscreenMarkLambda;
    }

    public final Function2 getCloseIconLambda() {
        return closeIconLambda;
    }
}
