/*
 * Draws the splash screen's loading status: a rounded bar filled with
 * BrandSplashOverlayKt.SplashStatusRed, sized and placed as fractions of the enclosing box's
 * maximum constraints, with a text label inside it. renderSplashStatus reads the constraints and
 * density from the scope and derives the bar geometry. It then opens one layout node, applies the
 * measure policy, locals, key hash and modifier to it, emits the Text child and closes the node.
 * invokeSplashStatus is the public way into that body, and getSplashStatusLambda hands out the
 * single holder built when the class is initialized.
 */
package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.AlignmentPresets;
import com.jp.runtime.shell.internal.Assertions;
import com.jp.runtime.shell.internal.BackgroundModifiers;
import com.jp.runtime.shell.internal.BoxWithConstraintsScope;
import com.jp.runtime.shell.internal.BoxWithConstraintsScopeImpl;
import com.jp.runtime.shell.internal.ColorHelper;
import com.jp.runtime.shell.internal.ComposeLambdaHolder;
import com.jp.runtime.shell.internal.ComposeModifier;
import com.jp.runtime.shell.internal.ComposeScope;
import com.jp.runtime.shell.internal.ComposeSupport;
import com.jp.runtime.shell.internal.ComposedModifiers;
import com.jp.runtime.shell.internal.ComposerImpl;
import com.jp.runtime.shell.internal.CompositionLocalMap;
import com.jp.runtime.shell.internal.ConstraintsHelper;
import com.jp.runtime.shell.internal.Density;
import com.jp.runtime.shell.internal.DrawerCardContent;
import kotlin.ranges.RangesKt;
import com.jp.runtime.shell.internal.FontWeights;
import com.jp.runtime.shell.internal.LayoutPolicies;
import com.jp.runtime.shell.internal.LayoutShapes;
import com.jp.runtime.shell.internal.MeasurePolicy;
import com.jp.runtime.shell.internal.ModifierSizing;
import com.jp.runtime.shell.internal.NodeConstructor;
import com.jp.runtime.shell.internal.ScopedContentLambda;
import com.jp.runtime.shell.internal.Shapes;
import com.jp.runtime.shell.internal.TextAlignment;
import com.jp.runtime.shell.internal.TextComposable;
import com.jp.runtime.shell.internal.UiNodeSetters;
import com.jp.runtime.shell.internal.UnitValue;

public final class ComposableSingletons$BrandSplashOverlayKt {

    public static final ComposableSingletons$BrandSplashOverlayKt INSTANCE = new ComposableSingletons$BrandSplashOverlayKt();

    /**
     * Built once during class initialization and returned unchanged by getSplashStatusLambda, so
     * every caller shares this one holder.
     */
    private static DrawerCardContent splashStatusLambda = new ComposeLambdaHolder(-1455073612, new ScopedContentLambda(2), false);

    /**
     * Forwards all three arguments unchanged to the private body and returns its result.
     */
    public static UnitValue invokeSplashStatus(BoxWithConstraintsScope boxWithConstraintsScope, ComposeScope composeScope, int i) {
        return renderSplashStatus(boxWithConstraintsScope, composeScope, i);
    }

    private static final UnitValue renderSplashStatus(BoxWithConstraintsScope boxWithConstraintsScope, ComposeScope composeScope, int i) {
        // Calling getClass on a null scope throws NullPointerException, so a missing scope fails
        // here before the composer is touched.
        boxWithConstraintsScope.getClass();
        // When bits 1 and 2 of i carry no answer about the scope, the composer is asked and 4
        // (changed) or 2 (unchanged) is merged in. For example, i = 0 with an unchanged scope
        // becomes 2.
        if ((i & 6) == 0) {
            i |= ((ComposerImpl) composeScope).changed(boxWithConstraintsScope) ? 4 : 2;
        }
        // z is false only when i & 19 equals 18, meaning the scope was reported unchanged, bit 16
        // is set and bit 0 is clear. So i = 2 gives true and i = 18 gives false, which lets
        // shouldExecute skip.
        boolean z = (i & 19) != 18;
        ComposerImpl composerImpl = (ComposerImpl) composeScope;
        if (composerImpl.shouldExecute(i & 1, z)) {
            BoxWithConstraintsScopeImpl scopeImpl = (BoxWithConstraintsScopeImpl) boxWithConstraintsScope;
            long constraints = scopeImpl.constraints;
            Density density = scopeImpl.density;
            // An unbounded axis falls back to positive infinity before scaling. For a box whose
            // maxima convert to 360 dp by 800 dp, barWidth = 360 × 0.478 = 172.08, barHeight = 800
            // × 0.04 = 32 and barTop = 800 × 0.797 = 637.6.
            float barWidth = (ConstraintsHelper.hasBoundedWidth(constraints) ? density.toDp(ConstraintsHelper.getMaxWidth(constraints)) : Float.POSITIVE_INFINITY) * 0.478f;
            float barHeight = (ConstraintsHelper.hasBoundedHeight(constraints) ? density.toDp(ConstraintsHelper.getMaxHeight(constraints)) : Float.POSITIVE_INFINITY) * 0.04f;
            float barTop = (ConstraintsHelper.hasBoundedHeight(constraints) ? density.toDp(ConstraintsHelper.getMaxHeight(constraints)) : Float.POSITIVE_INFINITY) * 0.797f;
            float maxWidth = ConstraintsHelper.hasBoundedWidth(constraints) ? density.toDp(ConstraintsHelper.getMaxWidth(constraints)) : Float.POSITIVE_INFINITY;
            // Corners are 8% of the bar height, so a 32 dp bar gets 2.56 dp corners.
            float cornerRadius = 0.08f * barHeight;
            // The x offset centres the bar horizontally, (360 − 172.08) / 2 = 93.96 dp in the
            // example above. The y offset is the absolute barTop, and width, height and background
            // are then applied in that order.
            ComposeModifier modifier = BackgroundModifiers.background(ModifierSizing.height(ModifierSizing.width(LayoutShapes.offset((maxWidth - barWidth) / 2.0f, barTop), barWidth), barHeight), BrandSplashOverlayKt.SplashStatusRed,
                    Shapes.RoundedCornerShape(cornerRadius));
            MeasurePolicy measurePolicy = LayoutPolicies.boxMeasurePolicy(AlignmentPresets.TopStart, false);
            // The 64-bit hash is read once here and set on the node below as an Integer.
            long keyHash = composerImpl.compositeKeyHash;
            // Folds the 64-bit composite key hash into an int.
            int compositeKeyHash = (int) (keyHash ^ keyHash >>> 32);
            CompositionLocalMap localMap = composerImpl.getCurrentCompositionLocalMap();
            // The locals and the materialized modifier are read before startReusableNode; the
            // setters below apply them once the node exists.
            ComposeModifier materialized = ComposedModifiers.materialize(composerImpl, modifier);
            NodeConstructor constructor = UiNodeSetters.Constructor;
            // A new node is created only while the composer is inserting. On recomposition the
            // existing node is reused, and the setters that follow update whichever node this
            // branch produced.
            composerImpl.startReusableNode();
            if (composerImpl.inserting) {
                composerImpl.createNode(constructor);
            } else {
                composerImpl.useNode();
            }
            ComposeSupport.set(composerImpl, UiNodeSetters.SetMeasurePolicy, measurePolicy);
            ComposeSupport.set(composerImpl, UiNodeSetters.SetResolvedCompositionLocals, localMap);
            Integer keyHashValue = compositeKeyHash;
            ComposeSupport.set(composerImpl, UiNodeSetters.SetCompositeKeyHash, keyHashValue);
            ComposeSupport.apply(composerImpl, UiNodeSetters.ApplyCompositeKeyHash);
            ComposeSupport.set(composerImpl, UiNodeSetters.SetModifier, materialized);
            // Font size follows the bar: barHeight × 0.36 is clamped to 12..18. A 32 dp bar gives
            // 11.52, raised to 12, and a 48 dp bar gives 17.28, kept as is. The clamped value is
            // packed with a fixed constant by Assertions.pack, and the text comes from the
            // jp_splash_status_loading string resource.
            TextComposable.Text(ComposeSupport.stringResource(R.string.jp_splash_status_loading, composerImpl), null, ColorHelper.White,
                    Assertions.pack(4294967296L, RangesKt.coerceIn(barHeight * 0.36f, 12.0f, 18.0f)), FontWeights.Normal, 0L, new TextAlignment(3), 0L, 0, false, 1, 0,
                    null, composerImpl, 1573248, 24576, 244650);
            // Closes the node opened by startReusableNode after its Text child, keeping the start
            // and end calls paired.
            composerImpl.end(true);
        } else {
            // When the composer declines to run the body, the bar from the previous composition is
            // kept as it was.
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public final DrawerCardContent getSplashStatusLambda() {
        return splashStatusLambda;
    }
}
