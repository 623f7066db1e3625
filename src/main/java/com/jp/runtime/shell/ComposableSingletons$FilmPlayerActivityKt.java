package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.Assertions;
import com.jp.runtime.shell.internal.BackgroundModifiers;
import com.jp.runtime.shell.internal.ColorHelper;
import com.jp.runtime.shell.internal.ComposeLambdaHolder;
import com.jp.runtime.shell.internal.ComposeScope;
import com.jp.runtime.shell.internal.ComposerImpl;
import com.jp.runtime.shell.internal.ContentLambda;
import com.jp.runtime.shell.internal.CoroutineBlock;
import com.jp.runtime.shell.internal.DrawerCardContent;
import com.jp.runtime.shell.internal.FontWeights;
import com.jp.runtime.shell.internal.IconComposables;
import com.jp.runtime.shell.internal.LayoutPolicies;
import com.jp.runtime.shell.internal.LayoutScope;
import com.jp.runtime.shell.internal.LayoutShapes;
import com.jp.runtime.shell.internal.ModifierCompanion;
import com.jp.runtime.shell.internal.ModifierSizing;
import com.jp.runtime.shell.internal.OfflineControlsRowState;
import com.jp.runtime.shell.internal.PainterResources;
import com.jp.runtime.shell.internal.ScopeContextFactory;
import com.jp.runtime.shell.internal.ScopedContentLambda;
import com.jp.runtime.shell.internal.Shapes;
import com.jp.runtime.shell.internal.SliderDefaults;
import com.jp.runtime.shell.internal.TextComposable;
import com.jp.runtime.shell.internal.UnitValue;

/**
 * Shared icon, text and slider content for the player screen. Each lambda is built once at class
 * load with its own key. Lambdas with identical bodies therefore stay distinct objects, and
 * editing one leaves the others as they are.
 */
public final class ComposableSingletons$FilmPlayerActivityKt {

    public static final ComposableSingletons$FilmPlayerActivityKt INSTANCE = new ComposableSingletons$FilmPlayerActivityKt();

    private static CoroutineBlock backIconLambda = new ComposeLambdaHolder(-1212100919, new ContentLambda(8), false);
    /**
     * Back arrow icon tinted with the on-media text colour. The null modifier, paired with a
     * trailing 4, leaves the icon at its default size. It skips only when bit 1 is set and bit 0
     * is clear, the same rule used by every argument-free lambda here.
     */
    private static final UnitValue renderBackIcon(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_arrow_back, (ComposeScope) composeScope, 0), "返回", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), (ComposeScope) composeScope, 56, 4);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    /**
     * Public forwarders like this one expose the private bodies and add no logic of their own.
     */
    public static UnitValue invokeBackIcon(ComposeScope composeScope, int i) {
        return renderBackIcon(composeScope, i);
    }

    private static CoroutineBlock overlayCloseIconLambda = new ComposeLambdaHolder(1527354363, new ContentLambda(11), false);
    /**
     * Close icon at a fixed 24 dp in white. closeWide, closeButton, dismissButton, panelCloseIcon,
     * backdropCloseIcon and closeIcon draw exactly the same icon, so a visual change has to be
     * repeated in each of them.
     */
    private static final UnitValue renderOverlayCloseIcon(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_close, (ComposeScope) composeScope, 0), "关闭", ModifierSizing.size(ModifierCompanion.INSTANCE, 24.0f), ColorHelper.White, (ComposeScope) composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeOverlayCloseIcon(ComposeScope composeScope, int i) {
        return renderOverlayCloseIcon(composeScope, i);
    }

    private static CoroutineBlock fullscreenToggleLambda = new ComposeLambdaHolder(-580157108, new ContentLambda(18), false);
    /**
     * Fullscreen icon at an explicit 25 dp with a trailing 0. Its output is identical to
     * renderFullscreenIcon.
     */
    private static final UnitValue renderFullscreenToggle(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_fullscreen, (ComposeScope) composeScope, 0), "全屏", ModifierSizing.size(ModifierCompanion.INSTANCE, 25.0f), AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), (ComposeScope) composeScope, 440, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeFullscreenToggle(ComposeScope composeScope, int i) {
        return renderFullscreenToggle(composeScope, i);
    }

    private static CoroutineBlock fullscreenIconLambda = new ComposeLambdaHolder(-2024222737, new ContentLambda(6), false);
    /**
     * Same output as renderFullscreenToggle, kept as a separate instance with its own key.
     */
    private static final UnitValue renderFullscreenIcon(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_fullscreen, (ComposeScope) composeScope, 0), "全屏", ModifierSizing.size(ModifierCompanion.INSTANCE, 25.0f), AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), (ComposeScope) composeScope, 440, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeFullscreenIcon(ComposeScope composeScope, int i) {
        return renderFullscreenIcon(composeScope, i);
    }

    private static CoroutineBlock nextEpisodeIconLambda = new ComposeLambdaHolder(-859460932, new ContentLambda(5), false);
    /**
     * Next-episode icon at default size, using the same argument layout as the back icon.
     */
    private static final UnitValue renderNextEpisodeIcon(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_skip_next, (ComposeScope) composeScope, 0), "下一集", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), (ComposeScope) composeScope, 56, 4);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeNextEpisodeIcon(ComposeScope composeScope, int i) {
        return renderNextEpisodeIcon(composeScope, i);
    }

    private static CoroutineBlock closeWideLambda = new ComposeLambdaHolder(-1222113115, new ContentLambda(12), false);
    /**
     * Same 24 dp white close icon as renderOverlayCloseIcon.
     */
    private static final UnitValue renderCloseWide(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_close, (ComposeScope) composeScope, 0), "关闭", ModifierSizing.size(ModifierCompanion.INSTANCE, 24.0f), ColorHelper.White, (ComposeScope) composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeCloseWide(ComposeScope composeScope, int i) {
        return renderCloseWide(composeScope, i);
    }

    private static CoroutineBlock closeButtonLambda = new ComposeLambdaHolder(1173644383, new ContentLambda(10), false);
    /**
     * Same 24 dp white close icon as renderOverlayCloseIcon.
     */
    private static final UnitValue renderCloseButton(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_close, (ComposeScope) composeScope, 0), "关闭", ModifierSizing.size(ModifierCompanion.INSTANCE, 24.0f), ColorHelper.White, (ComposeScope) composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeCloseButton(ComposeScope composeScope, int i) {
        return renderCloseButton(composeScope, i);
    }

    private static CoroutineBlock danmakuNoticeLambda = new ComposeLambdaHolder(-2092811238, new ContentLambda(14), false);
    /**
     * Danmaku icon at 28 dp, larger than the 24 and 25 dp icons here. Its tint is the on-media
     * colour at 0.82 alpha, matching the dimmed text lines below.
     */
    private static final UnitValue renderDanmakuNotice(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_danmaku, (ComposeScope) composeScope, 0), "弹幕功能即将上线", ModifierSizing.size(ModifierCompanion.INSTANCE, 28.0f), ColorHelper.copy(AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), 0.82f), (ComposeScope) composeScope, 440, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeDanmakuNotice(ComposeScope composeScope, int i) {
        return renderDanmakuNotice(composeScope, i);
    }

    private static CoroutineBlock dismissButtonLambda = new ComposeLambdaHolder(1252366686, new ContentLambda(15), false);
    /**
     * Same 24 dp white close icon as renderOverlayCloseIcon.
     */
    private static final UnitValue renderDismissButton(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_close, (ComposeScope) composeScope, 0), "关闭", ModifierSizing.size(ModifierCompanion.INSTANCE, 24.0f), ColorHelper.White, (ComposeScope) composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeDismissButton(ComposeScope composeScope, int i) {
        return renderDismissButton(composeScope, i);
    }

    private static CoroutineBlock panelCloseIconLambda = new ComposeLambdaHolder(989425206, new ContentLambda(9), false);
    /**
     * Same 24 dp white close icon as renderOverlayCloseIcon.
     */
    private static final UnitValue renderPanelCloseIcon(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_close, (ComposeScope) composeScope, 0), "关闭", ModifierSizing.size(ModifierCompanion.INSTANCE, 24.0f), ColorHelper.White, (ComposeScope) composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokePanelCloseIcon(ComposeScope composeScope, int i) {
        return renderPanelCloseIcon(composeScope, i);
    }

    private static CoroutineBlock backdropCloseIconLambda = new ComposeLambdaHolder(-1248866614, new ContentLambda(17), false);
    /**
     * Same 24 dp white close icon as renderOverlayCloseIcon.
     */
    private static final UnitValue renderBackdropCloseIcon(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_close, (ComposeScope) composeScope, 0), "关闭", ModifierSizing.size(ModifierCompanion.INSTANCE, 24.0f), ColorHelper.White, (ComposeScope) composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeBackdropCloseIcon(ComposeScope composeScope, int i) {
        return renderBackdropCloseIcon(composeScope, i);
    }

    private static CoroutineBlock closeIconLambda = new ComposeLambdaHolder(-275897035, new ContentLambda(16), false);
    /**
     * Same 24 dp white close icon as renderOverlayCloseIcon.
     */
    private static final UnitValue renderCloseIcon(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_close, (ComposeScope) composeScope, 0), "关闭", ModifierSizing.size(ModifierCompanion.INSTANCE, 24.0f), ColorHelper.White, (ComposeScope) composeScope, 3512, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeCloseIcon(ComposeScope composeScope, int i) {
        return renderCloseIcon(composeScope, i);
    }

    private static DrawerCardContent progressSliderLambda = new ComposeLambdaHolder(1668710345, new ScopedContentLambda(6), false);
    /**
     * Thin 3 dp progress slider in the brand colour, over a track of white at 0.42 alpha.
     */
    private static final UnitValue renderProgressSlider(LayoutScope layoutScope, ComposeScope composeScope, int i) {
        layoutScope.getClass();
        // When bits 1-2 carry no change info, bit 3 picks the comparison: clear uses changed, set
        // uses changedInstance. The result is then 4 for changed or 2 for unchanged.
        if ((i & 6) == 0) {
            i |= ((i & 8) == 0 ? ((ComposerImpl) composeScope).changed(layoutScope) : ((ComposerImpl) composeScope).changedInstance(layoutScope)) ? 4 : 2;
        }
        // Skips only when bits 1 and 4 are set and bit 0 is clear.
        boolean z = (i & 19) != 18;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            // (i & 14) forwards this call's bits 1-3 for the scope straight to the slider, since
            // the same scope is passed through. The OR adds fixed bits for the other arguments.
            SliderDefaults.INSTANCE.Slider(layoutScope, ModifierSizing.height(ModifierCompanion.INSTANCE, 3.0f), false, SliderDefaults.colors(0L, AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), ColorHelper.copy(ColorHelper.White, 0.42f), (ComposeScope) composeScope, 1013), null, null, 0.0f, 0.0f, (ComposeScope) composeScope, (i & 14) | 0x6000038, 244);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeProgressSlider(LayoutScope layoutScope, ComposeScope composeScope, int i) {
        return renderProgressSlider(layoutScope, composeScope, i);
    }

    private static CoroutineBlock fullscreenLabelLambda = new ComposeLambdaHolder(-747954761, new ContentLambda(7), false);
    /**
     * Fullscreen icon at default size, identical to renderFullscreenMark. It differs from the
     * toggle variants only in leaving out the 25 dp size.
     */
    private static final UnitValue renderFullscreenLabel(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_fullscreen, (ComposeScope) composeScope, 0), "全屏", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), (ComposeScope) composeScope, 56, 4);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeFullscreenLabel(ComposeScope composeScope, int i) {
        return renderFullscreenLabel(composeScope, i);
    }

    private static CoroutineBlock fullscreenMarkLambda = new ComposeLambdaHolder(1361614954, new ContentLambda(13), false);
    /**
     * Same default-size fullscreen icon as renderFullscreenLabel.
     */
    private static final UnitValue renderFullscreenMark(ComposeScope composeScope, int i) {
        boolean z = (i & 3) != 2;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            IconComposables.Icon(PainterResources.painterResource(R.drawable.ic_jp_fullscreen, (ComposeScope) composeScope, 0), "全屏", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), (ComposeScope) composeScope, 56, 4);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeFullscreenMark(ComposeScope composeScope, int i) {
        return renderFullscreenMark(composeScope, i);
    }

    private static DrawerCardContent borderedContainerLambda = new ComposeLambdaHolder(273834039, new ScopedContentLambda(3), false);
    /**
     * Draws a 15 dp brand-coloured dot. The scope is only null-checked, so no change flags are
     * computed for it.
     */
    private static final UnitValue renderBorderedContainer(LayoutScope layoutScope, ComposeScope composeScope, int i) {
        layoutScope.getClass();
        // Skips only when bit 4 is set and bit 0 is clear. The scope's own bits are never
        // consulted.
        boolean z = (i & 17) != 16;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            // The clip comes before the background, so the rectangle fill is cut to the circle.
            // Swapping the two would paint a square.
            LayoutPolicies.Box(BackgroundModifiers.background(ScopeContextFactory.clip(ModifierSizing.size(ModifierCompanion.INSTANCE, 15.0f), Shapes.CircleShape, 518143), AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), LayoutShapes.RectangleShape), (ComposeScope) composeScope, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeBorderedContainer(LayoutScope layoutScope, ComposeScope composeScope, int i) {
        return renderBorderedContainer(layoutScope, composeScope, i);
    }

    private static DrawerCardContent borderedBackdropLambda = new ComposeLambdaHolder(-2083400184, new ScopedContentLambda(5), false);
    /**
     * Same 15 dp brand dot as renderBorderedContainer, with the same skip rule.
     */
    private static final UnitValue renderBorderedBackdrop(LayoutScope layoutScope, ComposeScope composeScope, int i) {
        layoutScope.getClass();
        boolean z = (i & 17) != 16;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            LayoutPolicies.Box(BackgroundModifiers.background(ScopeContextFactory.clip(ModifierSizing.size(ModifierCompanion.INSTANCE, 15.0f), Shapes.CircleShape, 518143), AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), LayoutShapes.RectangleShape), (ComposeScope) composeScope, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeBorderedBackdrop(LayoutScope layoutScope, ComposeScope composeScope, int i) {
        return renderBorderedBackdrop(layoutScope, composeScope, i);
    }

    private static DrawerCardContent seekTrackLambda = new ComposeLambdaHolder(-1629626056, new ScopedContentLambda(4), false);
    /**
     * Same slider as renderProgressSlider, including the way the scope flags are computed and
     * forwarded.
     */
    private static final UnitValue renderSeekTrack(LayoutScope layoutScope, ComposeScope composeScope, int i) {
        layoutScope.getClass();
        if ((i & 6) == 0) {
            i |= ((i & 8) == 0 ? ((ComposerImpl) composeScope).changed(layoutScope) : ((ComposerImpl) composeScope).changedInstance(layoutScope)) ? 4 : 2;
        }
        boolean z = (i & 19) != 18;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            SliderDefaults.INSTANCE.Slider(layoutScope, ModifierSizing.height(ModifierCompanion.INSTANCE, 3.0f), false, SliderDefaults.colors(0L, AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), ColorHelper.copy(ColorHelper.White, 0.42f), (ComposeScope) composeScope, 1013), null, null, 0.0f, 0.0f, (ComposeScope) composeScope, (i & 14) | 0x6000038, 244);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeSeekTrack(LayoutScope layoutScope, ComposeScope composeScope, int i) {
        return renderSeekTrack(layoutScope, composeScope, i);
    }

    private static DrawerCardContent episodeListButtonLambda = new ComposeLambdaHolder(1451066994, new ScopedContentLambda(14), false);
    /**
     * Episode-list label at 13 sp, normal weight. renderEpisodeButton shows the same text at 16
     * sp, medium weight.
     */
    private static final UnitValue renderEpisodeListButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        // The row state is null-checked and not otherwise read. The skip test below therefore
        // looks only at bits 0 and 4.
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            TextComposable.Text("\u9009\u96c6", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), Assertions.sp(13), FontWeights.Normal, 0L, null, 0L, 0, false, 0, 0, null, (ComposeScope) composeScope, 1597446, 0, 262058);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeEpisodeListButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        return renderEpisodeListButton(offlineControlsRowState, composeScope, i);
    }

    private static DrawerCardContent episodeButtonLambda = new ComposeLambdaHolder(1248157275, new ScopedContentLambda(7), false);
    /**
     * Larger, medium-weight variant of the episode label. The flag ints match
     * renderEpisodeListButton because only values change, not which arguments are given.
     */
    private static final UnitValue renderEpisodeButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            TextComposable.Text("\u9009\u96c6", null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), Assertions.sp(16), FontWeights.Medium, 0L, null, 0L, 0, false, 0, 0, null, (ComposeScope) composeScope, 1597446, 0, 262058);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeEpisodeButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        return renderEpisodeButton(offlineControlsRowState, composeScope, i);
    }

    private static DrawerCardContent playbackSpeedButtonLambda = new ComposeLambdaHolder(1253740696, new ScopedContentLambda(12), false);
    /**
     * Speed-settings line in white at 0.82 alpha. It passes 0L for the font size and a null
     * weight, unlike the 13-16 sp labels above.
     */
    private static final UnitValue renderPlaybackSpeedButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            TextComposable.Text("\u500d\u901f\u8bbe\u7f6e", null, ColorHelper.copy(ColorHelper.White, 0.82f), 0L, null, 0L, null, 0L, 0, false, 0, 0, null, (ComposeScope) composeScope, 390, 0, 262138);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokePlaybackSpeedButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        return renderPlaybackSpeedButton(offlineControlsRowState, composeScope, i);
    }

    private static DrawerCardContent qualityMenuButtonLambda = new ComposeLambdaHolder(-1848779249, new ScopedContentLambda(13), false);
    /**
     * Quality-settings line styled exactly like the speed line.
     */
    private static final UnitValue renderQualityMenuButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            TextComposable.Text("\u753b\u8d28\u8bbe\u7f6e", null, ColorHelper.copy(ColorHelper.White, 0.82f), 0L, null, 0L, null, 0L, 0, false, 0, 0, null, (ComposeScope) composeScope, 390, 0, 262138);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeQualityMenuButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        return renderQualityMenuButton(offlineControlsRowState, composeScope, i);
    }

    private static DrawerCardContent moreDevicesItemLambda = new ComposeLambdaHolder(112862090, new ScopedContentLambda(10), false);
    /**
     * More-devices line at 14 sp, white at 0.86 alpha. The button variant below uses 0.82, so the
     * two are not interchangeable.
     */
    private static final UnitValue renderMoreDevicesItem(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            TextComposable.Text("\u66f4\u591a\u8bbe\u5907\uff08\u7cfb\u7edf\u9009\u62e9\u5668\uff09", null, ColorHelper.copy(ColorHelper.White, 0.86f), Assertions.sp(14), null, 0L, null, 0L, 0, false, 0, 0, null, (ComposeScope) composeScope, 24966, 0, 262122);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeMoreDevicesItem(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        return renderMoreDevicesItem(offlineControlsRowState, composeScope, i);
    }

    private static DrawerCardContent moreDevicesButtonLambda = new ComposeLambdaHolder(-1042427069, new ScopedContentLambda(8), false);
    /**
     * Same text and size as renderMoreDevicesItem, but tinted at 0.82 alpha.
     */
    private static final UnitValue renderMoreDevicesButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            TextComposable.Text("\u66f4\u591a\u8bbe\u5907\uff08\u7cfb\u7edf\u9009\u62e9\u5668\uff09", null, ColorHelper.copy(ColorHelper.White, 0.82f), Assertions.sp(14), null, 0L, null, 0L, 0, false, 0, 0, null, (ComposeScope) composeScope, 24966, 0, 262122);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeMoreDevicesButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        return renderMoreDevicesButton(offlineControlsRowState, composeScope, i);
    }

    private static DrawerCardContent disconnectCastItemLambda = new ComposeLambdaHolder(1805317775, new ScopedContentLambda(11), false);
    /**
     * Disconnect-cast text in the brand colour at 14 sp, identical to renderDisconnectCastButton.
     */
    private static final UnitValue renderDisconnectCastItem(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            TextComposable.Text("\u65ad\u5f00\u6295\u5c4f", null, AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), Assertions.sp(14), null, 0L, null, 0L, 0, false, 0, 0, null, (ComposeScope) composeScope, 24582, 0, 262122);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeDisconnectCastItem(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        return renderDisconnectCastItem(offlineControlsRowState, composeScope, i);
    }

    private static DrawerCardContent disconnectCastButtonLambda = new ComposeLambdaHolder(1478698312, new ScopedContentLambda(9), false);
    /**
     * Same brand-coloured 14 sp disconnect text as renderDisconnectCastItem.
     */
    private static final UnitValue renderDisconnectCastButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        offlineControlsRowState.getClass();
        boolean z = (i & 17) != 16;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            TextComposable.Text("\u65ad\u5f00\u6295\u5c4f", null, AppShellDesign.INSTANCE.getBrandDefault_0d7_KjU(), Assertions.sp(14), null, 0L, null, 0L, 0, false, 0, 0, null, (ComposeScope) composeScope, 24582, 0, 262122);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeDisconnectCastButton(OfflineControlsRowState offlineControlsRowState, ComposeScope composeScope, int i) {
        return renderDisconnectCastButton(offlineControlsRowState, composeScope, i);
    }

    /**
     * Each getter returns its static instance unchanged, so every call yields the same object.
     */
    public final DrawerCardContent getBorderedContainerLambda() {
        return borderedContainerLambda;
    }

    public final DrawerCardContent getBorderedBackdropLambda() {
        return borderedBackdropLambda;
    }

    public final DrawerCardContent getEpisodeListButtonLambda() {
        return episodeListButtonLambda;
    }

    public final DrawerCardContent getEpisodeButtonLambda() {
        return episodeButtonLambda;
    }

    public final DrawerCardContent getPlaybackSpeedButtonLambda() {
        return playbackSpeedButtonLambda;
    }

    public final DrawerCardContent getQualityMenuButtonLambda() {
        return qualityMenuButtonLambda;
    }

    public final DrawerCardContent getMoreDevicesItemLambda() {
        return moreDevicesItemLambda;
    }

    public final DrawerCardContent getMoreDevicesButtonLambda() {
        return moreDevicesButtonLambda;
    }

    public final DrawerCardContent getDisconnectCastItemLambda() {
        return disconnectCastItemLambda;
    }

    public final DrawerCardContent getDisconnectCastButtonLambda() {
        return disconnectCastButtonLambda;
    }

    public final CoroutineBlock getBackIconLambda() {
        return backIconLambda;
    }

    public final CoroutineBlock getOverlayCloseIconLambda() {
        return overlayCloseIconLambda;
    }

    public final CoroutineBlock getFullscreenToggleLambda() {
        return fullscreenToggleLambda;
    }

    public final CoroutineBlock getFullscreenIconLambda() {
        return fullscreenIconLambda;
    }

    public final CoroutineBlock getNextEpisodeIconLambda() {
        return nextEpisodeIconLambda;
    }

    public final CoroutineBlock getCloseWideLambda() {
        return closeWideLambda;
    }

    public final CoroutineBlock getCloseButtonLambda() {
        return closeButtonLambda;
    }

    public final CoroutineBlock getDanmakuNoticeLambda() {
        return danmakuNoticeLambda;
    }

    public final CoroutineBlock getDismissButtonLambda() {
        return dismissButtonLambda;
    }

    public final CoroutineBlock getPanelCloseIconLambda() {
        return panelCloseIconLambda;
    }

    public final CoroutineBlock getBackdropCloseIconLambda() {
        return backdropCloseIconLambda;
    }

    public final DrawerCardContent getProgressSliderLambda() {
        return progressSliderLambda;
    }

    public final CoroutineBlock getFullscreenLabelLambda() {
        return fullscreenLabelLambda;
    }

    public final CoroutineBlock getFullscreenMarkLambda() {
        return fullscreenMarkLambda;
    }

    public final CoroutineBlock getCloseIconLambda() {
        return closeIconLambda;
    }
}
