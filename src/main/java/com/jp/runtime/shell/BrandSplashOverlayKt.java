/*
 * Draws splash screens through a composition runtime reached by internal wrapper types.
 * BrandSplashOverlay fills its area with either a supplied bitmap or the bundled brand drawable,
 * both fit-scaled. HostSplashCover paints a full-size box in the surface color with the host mark
 * centered at size 96, and BrandSplashStatusChrome wraps a shared status lambda in a container.
 * Each composable opens a restart group, folds per-parameter change bits into one flags int to
 * decide whether to run or skip, and on exit stores a recompose block holding its arguments. The
 * public render methods forward to private re-entry bodies, which call the composable again with
 * bit 1 set.
 */
package com.jp.runtime.shell;

import android.graphics.Bitmap;

import com.jp.runtime.shell.internal.ActiveComposer;
import com.jp.runtime.shell.internal.AlignmentPresets;
import com.jp.runtime.shell.internal.AlignmentValue;
import com.jp.runtime.shell.internal.AndroidBitmapHolder;
import com.jp.runtime.shell.internal.BackgroundModifiers;
import com.jp.runtime.shell.internal.BitmapImagePainter;
import com.jp.runtime.shell.internal.BoxLayouts;
import com.jp.runtime.shell.internal.ChangedFlags;
import com.jp.runtime.shell.internal.ColorHelper;
import com.jp.runtime.shell.internal.ComposeModifier;
import com.jp.runtime.shell.internal.ComposeScope;
import com.jp.runtime.shell.internal.ComposerEmpty;
import com.jp.runtime.shell.internal.ContentContainers;
import com.jp.runtime.shell.internal.ContentScales;
import com.jp.runtime.shell.internal.FillModifier;
import com.jp.runtime.shell.internal.ImageBitmapSource;
import com.jp.runtime.shell.internal.ImageComposables;
import com.jp.runtime.shell.internal.LayoutNodeKeys;
import com.jp.runtime.shell.internal.LayoutPolicy;
import com.jp.runtime.shell.internal.LocalValues;
import com.jp.runtime.shell.internal.ModifierCompanion;
import com.jp.runtime.shell.internal.ModifierMaterializer;
import com.jp.runtime.shell.internal.ModifierSizing;
import com.jp.runtime.shell.internal.NodeFactory;
import com.jp.runtime.shell.internal.NodeUpdater;
import com.jp.runtime.shell.internal.OverlayRecomposeBlock;
import com.jp.runtime.shell.internal.PainterResources;
import com.jp.runtime.shell.internal.RestartScope;
import com.jp.runtime.shell.internal.ScaleMode;
import com.jp.runtime.shell.internal.ShapePresets;
import com.jp.runtime.shell.internal.SplashRecomposeBlock;
import com.jp.runtime.shell.internal.UnitValue;

public final class BrandSplashOverlayKt {
    static final long SplashStatusRed = ColorHelper.fromArgb(0xfff22b30L);
    private static final float BUTTON_TOP_FRAC = 0.797f;
    private static final float BUTTON_WIDTH_FRAC = 0.478f;
    private static final float BUTTON_HEIGHT_FRAC = 0.04f;
    private static final float BUTTON_RADIUS_FRAC = 0.08f;
    private static final float HOST_MARK_DP = 96.0f;

    /**
     * backgroundImage may be null, which selects the bundled drawable. changed carries
     * per-parameter state bits from the caller, and bit 2 of defaultValue marks modifier as
     * omitted.
     */
    public static final void BrandSplashOverlay(
            final ImageBitmapSource backgroundImage,
            ComposeModifier modifier,
            ComposeScope composer,
            final int changed,
            final int defaultValue) {
        ActiveComposer composerImpl = (ActiveComposer) composer;
        composerImpl.startRestartGroup(2029954752);
        int finalChanged;
        // Bits 6 hold the image state. When the caller left them clear, the composer is asked and
        // the answer is stored as 4 for changed or 2 for same; bit 8 of changed picks an instance
        // comparison over an equality comparison.
        if ((changed & 6) == 0) {
            boolean imageChanged = (changed & 8) == 0
                    ? composerImpl.changed(backgroundImage)
                    : composerImpl.changedInstance(backgroundImage);
            finalChanged = changed | (imageChanged ? 4 : 2);
        } else {
            finalChanged = changed;
        }
        // A defaulted modifier is marked 0x30, which the skip test below reads the same as
        // unchanged. Otherwise the composer records 32 for changed or 16 for same.
        int modifierDefault = defaultValue & 2;
        ComposeModifier actualModifier = modifier;
        if (modifierDefault != 0) {
            finalChanged |= 0x30;
        } else if ((changed & 0x30) == 0) {
            finalChanged |= composerImpl.changed(modifier) ? 32 : 16;
        }
        // Worked example: image same (2) plus modifier same (16) with bit 1 clear gives
        // finalChanged & 0x13 == 18, so the second argument is false and the body may be skipped.
        // An image marked changed (4) gives 16 instead, and the body runs.
        if (composerImpl.shouldExecute(finalChanged & 1, (finalChanged & 0x13) != 18)) {
            // The default modifier is resolved only inside the running branch. The recompose block
            // still receives defaultValue, so re-entry resolves it again.
            if (modifierDefault != 0) {
                actualModifier = ModifierCompanion.INSTANCE;
            }
            // The same fillMaxSize modifier sizes the box and, below, the image, so both fill the
            // overlay.
            FillModifier fillModifier = ModifierSizing.fillMaxSize;
            ComposeModifier filledModifier = actualModifier.then(fillModifier);
            LayoutPolicy measurePolicy = BoxLayouts.measurePolicy(AlignmentPresets.contentAlignment, false);
            // The key hash, the composition local map and the materialized modifier are gathered
            // before the node starts, then written into the node once it has been created or
            // reused.
            long j = composerImpl.compoundKeyHash;
            int keyHash = Long.hashCode(j);
            LocalValues localMap = composerImpl.currentCompositionLocalMap();
            ComposeModifier materialized = ModifierMaterializer.materialize(composerImpl, filledModifier);
            NodeFactory factory = LayoutNodeKeys.constructor;
            composerImpl.startReusableNode();
            // A new layout node is built only while inserting. On later passes the existing node
            // is reused, and the setters below apply to it.
            if (composerImpl.inserting) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, LayoutNodeKeys.SetMeasurePolicy, measurePolicy);
            NodeUpdater.set(composerImpl, LayoutNodeKeys.SetLocalMap, localMap);
            NodeUpdater.set(composerImpl, LayoutNodeKeys.SetHash, Integer.valueOf(keyHash));
            NodeUpdater.initialize(composerImpl, LayoutNodeKeys.InitNode);
            NodeUpdater.set(composerImpl, LayoutNodeKeys.SetModifier, materialized);
            ScaleMode fit = ContentScales.fit;
            // Two replace groups with distinct keys keep the bitmap branch and the drawable branch
            // apart, so switching between a null and a non-null image replaces the group's
            // content.
            if (backgroundImage != null) {
                composerImpl.startReplaceGroup(-571226924);
                String contentDescription =
                        NodeUpdater.stringResource(R.string.jp_splash_content_description, composerImpl);
                AlignmentValue center = AlignmentPresets.center;
                boolean imageChanged = composerImpl.changed(backgroundImage);
                // The painter is remembered across passes and rebuilt only when the image differs
                // or nothing has been stored yet, which the Empty marker signals.
                Object painter = composerImpl.rememberedValue();
                if (imageChanged || painter == ComposerEmpty.Empty) {
                    // The cast requires backgroundImage to be an AndroidBitmapHolder; any other
                    // ImageBitmapSource throws ClassCastException here.
                    Bitmap bitmap = ((AndroidBitmapHolder) backgroundImage).bitmap;
                    // Width and height packed into one long, width in the high half.
                    long size = (long) bitmap.getWidth() << 32 | bitmap.getHeight() & 0xffffffffL;
                    // For a 1080 by 1920 bitmap, size is (1080 << 32) | 1920. The mask on the
                    // height keeps the int from sign-extending into the width half.
                    BitmapImagePainter bitmapPainter = new BitmapImagePainter(backgroundImage, size);
                    bitmapPainter.filterQuality = 1;
                    composerImpl.updateRememberedValue(bitmapPainter);
                    painter = bitmapPainter;
                }
                // The remembered painter is drawn centered and fit-scaled inside the full-size
                // modifier.
                ImageComposables.image((BitmapImagePainter) painter, contentDescription, fillModifier, center, fit, 1.0f, composerImpl, 24968, 0);
                composerImpl.end(false);
            } else {
                // Without a bitmap, the bundled brand drawable stands in, drawn with the same fill
                // modifier and fit scale.
                composerImpl.startReplaceGroup(-570946157);
                ImageComposables.image(
                        PainterResources.painterResource(R.drawable.jp_splash_brand, composerImpl, 0),
                        NodeUpdater.stringResource(R.string.jp_splash_content_description, composerImpl),
                        fillModifier, null, fit, 0.0f, composerImpl, 24968, 104);
                composerImpl.end(false);
            }
            // Closes the layout node opened by startReusableNode above.
            composerImpl.end(true);
        } else {
            // When skipping, the composer jumps past the group and leaves the previous node and
            // remembered painter in place.
            composerImpl.skipToGroupEnd();
        }
        // endRestartGroup gives null when the scope cannot restart. Otherwise the block captures
        // the original changed and defaultValue, so a later pass calls back with the same inputs.
        RestartScope endRestartGroup = composerImpl.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.block = new OverlayRecomposeBlock(backgroundImage, actualModifier, changed, defaultValue, 0);
        }
    }

    /**
     * This re-entry body calls BrandSplashOverlay again with bit 1 of changed set and defaultValue
     * unchanged; the trailing $changed is not used.
     */
    private static final UnitValue BrandSplashOverlay$lambda$1(ImageBitmapSource backgroundImage, ComposeModifier modifier, int changed, int defaultValue, ComposeScope composer, int $changed) {
        BrandSplashOverlay(backgroundImage, modifier, composer, ChangedFlags.updateChangedFlags(changed | 1), defaultValue);
        return UnitValue.INSTANCE;
    }

    /**
     * Bit 1 of defaultValue marks modifier as omitted, and the modifier's change state sits in
     * bits 6 of changed as 4 or 2.
     */
    private static final void BrandSplashStatusChrome(
            ComposeModifier modifier,
            ComposeScope composer,
            final int changed,
            final int defaultValue) {
        ActiveComposer composerImpl = (ActiveComposer) composer;
        composerImpl.startRestartGroup(451846750);
        int modifierDefault = defaultValue & 1;
        int finalChanged;
        if (modifierDefault != 0) {
            finalChanged = changed | 6;
        } else if ((changed & 6) == 0) {
            finalChanged = (composerImpl.changed(modifier) ? 4 : 2) | changed;
        } else {
            finalChanged = changed;
        }
        // (finalChanged & 3) != 2 is false only when the modifier counts as unchanged and bit 1 is
        // clear. A defaulted modifier sets 6, which leaves 2 after the mask, so it can skip as
        // well.
        if (composerImpl.shouldExecute(finalChanged & 1, (finalChanged & 3) != 2)) {
            if (modifierDefault != 0) {
                modifier = ModifierCompanion.INSTANCE;
            }
            // The content is a shared lambda from the singleton holder. The modifier's change bits
            // (mask 14) pass through with 3072 added.
            ContentContainers.container(modifier, null, ComposableSingletons$BrandSplashOverlayKt.INSTANCE.getSplashStatusLambda(), composerImpl, finalChanged & 14 | 3072);
        } else {
            composerImpl.skipToGroupEnd();
        }
        RestartScope endRestartGroup = composerImpl.endRestartGroup();
        if (endRestartGroup != null) {
            // The last constructor argument, 0 here and 1 in HostSplashCover, is the only
            // difference between the two SplashRecomposeBlock instances.
            endRestartGroup.block = new SplashRecomposeBlock(modifier, changed, defaultValue, 0);
        }
    }

    /**
     * Re-enters BrandSplashStatusChrome with bit 1 of changed set; $changed is ignored.
     */
    private static final UnitValue BrandSplashStatusChrome$lambda$0(ComposeModifier modifier, int changed, int defaultValue, ComposeScope composer, int $changed) {
        BrandSplashStatusChrome(modifier, composer, ChangedFlags.updateChangedFlags(changed | 1), defaultValue);
        return UnitValue.INSTANCE;
    }

    /**
     * Parameters work as in BrandSplashStatusChrome: bit 1 of defaultValue marks modifier as
     * omitted, and bits 6 of changed hold its state.
     */
    public static final void HostSplashCover(
            ComposeModifier modifier,
            ComposeScope composer,
            final int changed,
            final int defaultValue) {
        ActiveComposer composerImpl = (ActiveComposer) composer;
        composerImpl.startRestartGroup(-189029716);
        int modifierDefault = defaultValue & 1;
        int finalChanged;
        if (modifierDefault != 0) {
            finalChanged = changed | 6;
        } else if ((changed & 6) == 0) {
            finalChanged = (composerImpl.changed(modifier) ? 4 : 2) | changed;
        } else {
            finalChanged = changed;
        }
        if (composerImpl.shouldExecute(finalChanged & 1, (finalChanged & 3) != 2)) {
            ComposeModifier companion = ModifierCompanion.INSTANCE;
            if (modifierDefault != 0) {
                modifier = companion;
            }
            // The caller's modifier is extended to full size and painted with the base surface
            // color from AppShellDesign as a plain rectangle behind the mark.
            ComposeModifier background =
                    BackgroundModifiers.background(modifier.then(ModifierSizing.fillMaxSize), AppShellDesign.INSTANCE.getSurfaceBase_0d7_KjU(), ShapePresets.rectangleShape);
            // Center alignment places the single child, the host mark, in the middle of the cover.
            LayoutPolicy measurePolicy = BoxLayouts.measurePolicy(AlignmentPresets.center, false);
            long j = composerImpl.compoundKeyHash;
            int keyHash = Long.hashCode(j);
            LocalValues localMap = composerImpl.currentCompositionLocalMap();
            ComposeModifier materialized = ModifierMaterializer.materialize(composerImpl, background);
            NodeFactory factory = LayoutNodeKeys.constructor;
            composerImpl.startReusableNode();
            if (composerImpl.inserting) {
                composerImpl.createNode(factory);
            } else {
                composerImpl.useNode();
            }
            NodeUpdater.set(composerImpl, LayoutNodeKeys.SetMeasurePolicy, measurePolicy);
            NodeUpdater.set(composerImpl, LayoutNodeKeys.SetLocalMap, localMap);
            NodeUpdater.set(composerImpl, LayoutNodeKeys.SetHash, Integer.valueOf(keyHash));
            NodeUpdater.initialize(composerImpl, LayoutNodeKeys.InitNode);
            NodeUpdater.set(composerImpl, LayoutNodeKeys.SetModifier, materialized);
            // The mark is sized with 96 on a fresh modifier chain, not the caller's, and
            // crop-scaled to fill that size.
            ImageComposables.image(
                    PainterResources.painterResource(R.drawable.jp_host_mark, composerImpl, 0),
                    NodeUpdater.stringResource(R.string.jp_splash_content_description, composerImpl),
                    ModifierSizing.size(companion, 96.0f), null, ContentScales.crop, 0.0f, composerImpl, 24968, 104);
            composerImpl.end(true);
        } else {
            composerImpl.skipToGroupEnd();
        }
        RestartScope endRestartGroup = composerImpl.endRestartGroup();
        if (endRestartGroup != null) {
            // Variant 1 selects this cover rather than the status chrome.
            endRestartGroup.block = new SplashRecomposeBlock(modifier, changed, defaultValue, 1);
        }
    }

    /**
     * Re-enters HostSplashCover with bit 1 of changed set; $changed is ignored.
     */
    private static final UnitValue HostSplashCover$lambda$1(ComposeModifier modifier, int changed, int defaultValue, ComposeScope composer, int $changed) {
        HostSplashCover(modifier, composer, ChangedFlags.updateChangedFlags(changed | 1), defaultValue);
        return UnitValue.INSTANCE;
    }

    /**
     * This public forwarder lets code outside the class rerun BrandSplashStatusChrome through its
     * private re-entry body; the final int goes unused downstream.
     */
    public static UnitValue renderBrandSplashStatusChrome(ComposeModifier modifier, int changed, int defaultValue, ComposeScope composer, int changed1) {
        return BrandSplashStatusChrome$lambda$0(modifier, changed, defaultValue, composer, changed1);
    }

    /**
     * Forwards to HostSplashCover's re-entry body with the arguments unchanged.
     */
    public static UnitValue renderHostSplashCover(ComposeModifier modifier, int changed, int defaultValue, ComposeScope composer, int changed1) {
        return HostSplashCover$lambda$1(modifier, changed, defaultValue, composer, changed1);
    }

    /**
     * Forwards to BrandSplashOverlay's re-entry body, passing the possibly null image through.
     */
    public static UnitValue renderBrandSplashOverlay(ImageBitmapSource backgroundImage, ComposeModifier modifier, int changed, int defaultValue, ComposeScope composer, int changed1) {
        return BrandSplashOverlay$lambda$1(backgroundImage, modifier, changed, defaultValue, composer, changed1);
    }

}
