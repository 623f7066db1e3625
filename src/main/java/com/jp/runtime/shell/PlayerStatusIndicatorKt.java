/*
 * Renders a small status row for the player: a battery icon drawn on a canvas, followed by the
 * local time as text. PlayerStatusIndicator remembers two observable states. One holds the "HH:mm"
 * clock string and the other holds the latest PlayerBatteryStatus, or null. It also starts a
 * stop/dispose effect keyed on the application context. createBatteryReceiverEffect registers a
 * BatteryClockReceiver, which writes both states through writeBattery and writeClock, and returns
 * a ReceiverDisposable that unregisters it. The battery value read during composition chooses the
 * tier colour, the accessibility description and what drawBatteryIconBody draws.
 */
package com.jp.runtime.shell;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Path;
import android.text.format.DateFormat;

import androidx.compose.foundation.CanvasKt;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.AndroidPath;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.compose.ui.semantics.SemanticsModifierKt;
import androidx.compose.ui.semantics.SemanticsPropertiesKt;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;
import androidx.compose.ui.unit.TextUnitKt;
import androidx.lifecycle.compose.LifecycleStartStopEffectScope;
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult;

import com.jp.bootstrap.internal.AlignmentLambda;
import com.jp.bootstrap.internal.ContextEffectLambda;
import com.jp.bootstrap.internal.DrawLambda;
import com.jp.bootstrap.internal.DrawingScope;
import com.jp.bootstrap.internal.LifecycleEffects;
import com.jp.bootstrap.internal.ManagerLookup;
import com.jp.bootstrap.internal.NodeUpdater;
import com.jp.bootstrap.internal.RestartLambda;
import com.jp.bootstrap.internal.SizeModifiers;
import com.jp.bootstrap.internal.SpacedArrangement;
import com.jp.bootstrap.internal.StrokeStyle;
import com.jp.bootstrap.internal.TextComposables;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.Calendar;

public final class PlayerStatusIndicatorKt {

    /**
     * Restart entry: calls PlayerStatusIndicator again with the original default mask i2 and with
     * the changed flags passed through ChangedFlags.update after bit 0 is set.
     */
    private static final Unit renderPlayerStatusIndicatorBody(Modifier modifier, int i, int i2, Composer composerApi, int i3) {
        PlayerStatusIndicator(modifier, composerApi, RecomposeScopeImplKt.updateChangedFlags(i | 1), i2);
        return Unit.INSTANCE;
    }

    /**
     * i carries the caller's changed flags and i2 is the default mask. Bit 0 of i2 means no
     * modifier was passed, so Modifier.Companion is used instead.
     */
    public static final void PlayerStatusIndicator(Modifier modifier, Composer composerApi, int i, int i2) {
        Composer composer = composerApi;
        composer.startRestartGroup(-1038709680);
        // Bits 1-2 describe modifier. When it is defaulted they are forced to 6. When the caller
        // left them at 0, the composer compares modifier and gives 4 if it changed or 2 if not.
        // Otherwise the caller's bits are kept as they are.
        int changed = (i2 & 1) != 0 ? i | 6 : (i & 6) == 0 ? i | (!composer.changed(modifier) ? 2 : 4) : i;
        Modifier modifier2 = modifier;
        // The second argument is false only when bits 0-1 equal 2. For example, flags 6 give 2 and
        // allow skipping, flags 4 give 0 and force the body to run, and a restart call with bit 0
        // set never yields 2.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            Modifier emptyModifier = Modifier.Companion;
            if ((i2 & 1) != 0) {
                modifier2 = emptyModifier;
            }
            // The application context is used both to register the receiver and as the key that
            // rebuilds the effect below.
            Object localContext = composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
            final Context context = ((Context) localContext).getApplicationContext();
            // Remembered slots are read by position, so the clock, battery, effect, semantics and
            // draw slots must keep this order. The clock starts at the current time, so the first
            // frame shows it before any broadcast arrives.
            Object rememberedClock = composer.rememberedValue();
            Object emptySlot = Composer.Companion.getEmpty();
            if (rememberedClock == emptySlot) {
                rememberedClock = SnapshotStateKt.mutableStateOf(playerLocalClock(), SnapshotStateKt.structuralEqualityPolicy());
                composer.updateRememberedValue(rememberedClock);
            }
            final MutableState clockState = (MutableState) rememberedClock;
            Object rememberedBattery = composer.rememberedValue();
            if (rememberedBattery == emptySlot) {
                // The battery state starts as null, which suppresses both the icon drawing and the
                // semantics until a status is known.
                rememberedBattery = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
                composer.updateRememberedValue(rememberedBattery);
            }
            final MutableState batteryState = (MutableState) rememberedBattery;
            boolean contextChanged = composer.changedInstance(context);
            Object rememberedEffect = composer.rememberedValue();
            // The effect lambda is rebuilt only on first composition or when the context instance
            // changes.
            if (contextChanged || rememberedEffect == emptySlot) {
                rememberedEffect = new ContextEffectLambda(context, batteryState, clockState, 12);
                composer.updateRememberedValue(rememberedEffect);
            }
            LifecycleEffects.startStopEffect(context, null, (Function1) rememberedEffect, composer, 0);
            Alignment.Vertical verticalAlignment = Alignment.Companion.getCenterVertically();
            // Row measure policy with a spaced arrangement (gap of 2) and children centred
            // vertically.
            MeasurePolicy measurePolicy = RowKt.rowMeasurePolicy(new SpacedArrangement(2.0f, new AlignmentLambda(20)), verticalAlignment, composer, 54);
            int compoundKeyHash = composer.getCompoundKeyHash();
            CompositionLocalMap localMap = composer.getCurrentCompositionLocalMap();
            Modifier materialized = ComposedModifierKt.materializeModifier(composer, modifier2);
            final Function0 nodeConstructor = ComposeUiNode.Companion.getConstructor();
            // Creates a new layout node while inserting, or reuses the existing one. It then
            // pushes the measure policy, locals, key hash and modifier. endGroup(true) further
            // down closes this node.
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(nodeConstructor);
            } else {
                composer.useNode();
            }
            NodeUpdater.set(composer, ComposeUiNode.Companion.getSetMeasurePolicy(), measurePolicy);
            NodeUpdater.set(composer, ComposeUiNode.Companion.getSetResolvedCompositionLocals(), localMap);
            NodeUpdater.set(composer, ComposeUiNode.Companion.getSetCompositeKeyHash(), Integer.valueOf(compoundKeyHash));
            NodeUpdater.set(composer, ComposeUiNode.Companion.getSetModifier(), materialized);
            final PlayerBatteryStatus playerBatteryStatus = readBattery(batteryState);
            PlayerBatteryStatus playerBatteryStatus2 = playerBatteryStatus;
            // The tier comes from the percent. A missing status gives a null tier, which falls
            // back to the plain text colour.
            PlayerBatteryTier playerBatteryTier = playerBatteryTier(playerBatteryStatus2 != null ? Integer.valueOf(playerBatteryStatus2.getPercent()) : null);
            // WhenMappings gives 1 for LOW and 2 for CRITICAL. NORMAL and a null tier use the text
            // colour. For example, 15% gives LOW and therefore the first ARGB value.
            long color = playerBatteryTier == null ? AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU() : WhenMappings.$EnumSwitchMapping$0[playerBatteryTier.ordinal()] == 1 ? ColorKt.Color(4292062568L) : WhenMappings.$EnumSwitchMapping$0[playerBatteryTier.ordinal()] == 2 ? ColorKt.Color(4292311927L) : AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU();
            // The canvas is 42 by 11, and drawBatteryIconBody centres a 24-wide icon inside it.
            Modifier sizeModifier = SizeModifiers.size(emptyModifier, 42.0f, 11.0f);
            Modifier batteryModifier = emptyModifier;
            // The null and non-null branches use different replace-group keys so their slot
            // layouts stay apart. endGroup(false) closes whichever group was opened.
            if (playerBatteryStatus2 == null) {
                composer.startReplaceGroup(2112220610);
            } else {
                composer.startReplaceGroup(2112221470);
                boolean statusChanged = composer.changed(playerBatteryStatus2);
                Object rememberedSemantics = composer.rememberedValue();
                if (statusChanged || rememberedSemantics == emptySlot) {
                    rememberedSemantics = new ManagerLookup(28, playerBatteryStatus2);
                    composer.updateRememberedValue(rememberedSemantics);
                }
                // The content description is attached only when a status exists, so nothing is
                // described while the battery level is unknown.
                batteryModifier = SemanticsModifierKt.semantics(emptyModifier, false, (Function1) rememberedSemantics);
            }
            composer.endReplaceGroup();
            Modifier combinedModifier = sizeModifier.then(batteryModifier);
            // The draw lambda captures both status and colour, so a change to either must rebuild
            // it. The non-short-circuit | always runs both changed checks, which keeps the
            // sequence of composer calls fixed.
            boolean drawInputsChanged = composer.changed(playerBatteryStatus2) | composer.changed(color);
            Object rememberedDraw = composer.rememberedValue();
            if (drawInputsChanged || rememberedDraw == emptySlot) {
                final long j = color;
                rememberedDraw = new DrawLambda(3, j, playerBatteryStatus2);
                composer.updateRememberedValue(rememberedDraw);
            }
            CanvasKt.Canvas(combinedModifier, (Function1) rememberedDraw, composer, 0);
            // The clock text uses the media text colour, a 12sp font size and a 14sp line height.
            TextComposables.text(readClock(clockState), null, AppShellDesign.INSTANCE.getTextOnMedia_0d7_KjU(), TextUnitKt.getSp(12), null, 0L, null, TextUnitKt.getSp(14), 0, false, 1, 0, null, composer, 24576, 27696, 235498);
            composer.endNode();
        } else {
            composer.skipToGroupEnd();
        }
        // The restart block keeps the resolved modifier and the original flags so a later
        // recomposition can re-enter this function.
        ScopeUpdateScope restartScope = composer.endRestartGroup();
        if (restartScope != null) {
            restartScope.updateScope(new RestartLambda(modifier2, i, i2, 3));
        }
    }

    private static final String readClock(MutableState clockState) {
        return (String) clockState.getValue();
    }

    /**
     * Package-visible so BatteryClockReceiver can write the state.
     */
    static final void writeClock(MutableState clockState, String value) {
        clockState.setValue(value);
    }

    private static final PlayerBatteryStatus readBattery(MutableState batteryState) {
        return (PlayerBatteryStatus) batteryState.getValue();
    }

    static final void writeBattery(MutableState batteryState, PlayerBatteryStatus playerBatteryStatus) {
        batteryState.setValue(playerBatteryStatus);
    }

    /**
     * The clock is written first so it is current at registration time. Registering for the sticky
     * BATTERY_CHANGED action returns the last battery intent, which seeds the battery state at
     * once instead of waiting for the next broadcast. A null return leaves the state null.
     * TIME_TICK refreshes the clock every minute, and TIME_SET and TIMEZONE_CHANGED cover manual
     * changes.
     */
    private static final LifecycleStopOrDisposeEffectResult createBatteryReceiverEffect(Context context, MutableState batteryState, MutableState clockState, LifecycleStartStopEffectScope scope) {
        scope.getClass();
        final BatteryClockReceiver batteryClockReceiver = new BatteryClockReceiver(batteryState, clockState);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        intentFilter.addAction("android.intent.action.TIME_TICK");
        intentFilter.addAction("android.intent.action.TIME_SET");
        intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        writeClock(clockState, playerLocalClock());
        Intent registerReceiver = context.registerReceiver(batteryClockReceiver, intentFilter);
        writeBattery(batteryState, registerReceiver != null ? playerBatteryStatus(registerReceiver) : null);
        return new ReceiverDisposable(scope, context, batteryClockReceiver);
    }

    private static final Unit describeBatteryText$lambda$6$lambda$5(PlayerBatteryStatus playerBatteryStatus, SemanticsPropertyReceiver semantics) {
        semantics.getClass();
        // Builds the description from a prefix, the percent and a "%" sign, adding the charging
        // suffix only while charging.
        SemanticsPropertiesKt.setContentDescription(semantics, "电量 " + playerBatteryStatus.getPercent() + "%" + (playerBatteryStatus.getCharging() ? "，充电中" : ""));
        return Unit.INSTANCE;
    }

    /**
     * Draws nothing for a null status. Each translate is undone in a finally block, so the canvas
     * transform is restored even if drawing throws.
     */
    private static final Unit drawBatteryIconBody(PlayerBatteryStatus playerBatteryStatus, long j, DrawingScope drawScope) {
        drawScope.getClass();
        if (playerBatteryStatus == null) {
            return Unit.INSTANCE;
        }
        // Sizes are converted to px. In dp terms the stroke is 1, the icon 24, and the body 21
        // once 3 is reserved for the terminal cap.
        final float strokeWidth = drawScope.toPx(1.0f);
        final float iconWidth = drawScope.toPx(24.0f);
        float bodyWidth = iconWidth - drawScope.toPx(3.0f);
        // getSize packs the width into the high 32 bits and the height into the low 32 bits as
        // float bits. On the 42-wide canvas, offsetX = (42 - 24) / 2 = 9.
        final float offsetX = (Float.intBitsToFloat((int) (drawScope.getSize() >> 32)) - iconWidth) / 2.0f;
        drawScope.getDrawContext().getTransform().translate(offsetX, 0.0f);
        try {
            // Battery outline
            float halfStroke = strokeWidth / 2.0f;
            // The outline is inset by half the stroke so the whole stroke stays inside the body.
            // Its size is the body width minus the stroke by the canvas height minus the stroke.
            long outlineTopLeft = ((long) Float.floatToRawIntBits(halfStroke) << 32) | (Float.floatToRawIntBits(halfStroke) & 4294967295L);
            float outlineHeight = Float.intBitsToFloat((int) (drawScope.getSize() & 4294967295L)) - strokeWidth;
            long outlineSize = ((long) Float.floatToRawIntBits(bodyWidth - strokeWidth) << 32) | (Float.floatToRawIntBits(outlineHeight) & 4294967295L);
            float cornerRadius = drawScope.toPx(2.0f);
            long outlineCorner = ((long) Float.floatToRawIntBits(cornerRadius) << 32) | (Float.floatToRawIntBits(cornerRadius) & 4294967295L);
            DrawingScope.drawRoundRectDefault(drawScope, j, outlineTopLeft, outlineSize, outlineCorner, new StrokeStyle(strokeWidth, 0.0f, 0, 0, 30), 224);
            // Terminal cap on the right side
            float capY = Float.intBitsToFloat((int) (drawScope.getSize() & 4294967295L)) * 0.3f;
            long capTopLeft = ((long) Float.floatToRawIntBits(bodyWidth + strokeWidth) << 32) | (Float.floatToRawIntBits(capY) & 4294967295L);
            float capHeight = Float.intBitsToFloat((int) (drawScope.getSize() & 4294967295L)) * 0.4f;
            long capSize = ((long) Float.floatToRawIntBits(strokeWidth) << 32) | (Float.floatToRawIntBits(capHeight) & 4294967295L);
            long capCorner = ((long) Float.floatToRawIntBits(halfStroke) << 32) | (Float.floatToRawIntBits(halfStroke) & 4294967295L);
            DrawingScope.drawRoundRectDefault(drawScope, j, capTopLeft, capSize, capCorner, null, 240);
            // A zero fraction skips the fill, leaving only the outline and cap.
            if (playerBatteryStatus.getFraction() > 0.0d) {
                // Fill proportional to the charge level
                float inset = drawScope.toPx(2.0f);
                long fillTopLeft = ((long) Float.floatToRawIntBits(inset) << 32) | (Float.floatToRawIntBits(inset) & 4294967295L);
                float doubleInset = 2.0f * inset;
                // The fill is inset by 2 on every side. For example, a fraction of 0.5 gives (21 -
                // 4) * 0.5 = 8.5 wide.
                float fillWidth = (bodyWidth - doubleInset) * ((float) playerBatteryStatus.getFraction());
                float fillHeight = Float.intBitsToFloat((int) (drawScope.getSize() & 4294967295L)) - doubleInset;
                long fillSize = ((long) Float.floatToRawIntBits(fillWidth) << 32) | (Float.floatToRawIntBits(fillHeight) & 4294967295L);
                long fillCorner = ((long) Float.floatToRawIntBits(strokeWidth) << 32) | (Float.floatToRawIntBits(strokeWidth) & 4294967295L);
                DrawingScope.drawRoundRectDefault(drawScope, j, fillTopLeft, fillSize, fillCorner, null, 240);
            }
            if (playerBatteryStatus.getCharging()) {
                // Lightning bolt beside the battery while charging
                drawScope.getDrawContext().getTransform().translate(iconWidth, 0.0f);
                try {
                    AndroidPath boltPath = new AndroidPath();
                    Path path = boltPath.getInternalPath();
                    // A closed six-point outline within 1 to 8 horizontally and 1 to 10
                    // vertically, filled in the icon colour.
                    path.moveTo(drawScope.toPx(5.0f), drawScope.toPx(1.0f));
                    boltPath.lineTo(drawScope.toPx(1.0f), drawScope.toPx(6.0f));
                    boltPath.lineTo(drawScope.toPx(4.0f), drawScope.toPx(6.0f));
                    boltPath.lineTo(drawScope.toPx(3.0f), drawScope.toPx(10.0f));
                    boltPath.lineTo(drawScope.toPx(8.0f), drawScope.toPx(5.0f));
                    boltPath.lineTo(drawScope.toPx(5.0f), drawScope.toPx(5.0f));
                    path.close();
                    DrawingScope.drawPathDefault(drawScope, boltPath, j);
                } finally {
                    drawScope.getDrawContext().getTransform().translate(-iconWidth, -0.0f);
                }
            }
        } finally {
            drawScope.getDrawContext().getTransform().translate(-offsetX, -0.0f);
        }
        return Unit.INSTANCE;
    }

    public static Unit renderPlayerStatusIndicator$lambda$6(Modifier modifier, int i, int i2, Composer composerApi, int i3) {
        return renderPlayerStatusIndicatorBody(modifier, i, i2, composerApi, i3);
    }

    public static LifecycleStopOrDisposeEffectResult registerBatteryReceiver$lambda$8(Context context, MutableState batteryState, MutableState clockState, LifecycleStartStopEffectScope scope) {
        return createBatteryReceiverEffect(context, batteryState, clockState, scope);
    }

    public static Unit describeBatteryText(PlayerBatteryStatus playerBatteryStatus, SemanticsPropertyReceiver semantics) {
        return describeBatteryText$lambda$6$lambda$5(playerBatteryStatus, semantics);
    }

    public static Unit drawBatteryIcon(PlayerBatteryStatus playerBatteryStatus, long j, DrawingScope drawScope) {
        return drawBatteryIconBody(playerBatteryStatus, j, drawScope);
    }

    /**
     * A status extra of 2 counts as charging. Missing level or scale extras default to -1, which
     * playerBatteryStatus rejects.
     */
    static final PlayerBatteryStatus playerBatteryStatus(Intent intent) {
        return playerBatteryStatus(intent.getIntExtra("level", -1), intent.getIntExtra("scale", -1), intent.getIntExtra("status", -1) == 2);
    }

    /**
     * Percents outside 0 to 100 are treated as unknown. For example, 10 gives CRITICAL, 11 gives
     * LOW, 21 gives NORMAL, and 101 or null give null.
     */
    public static final PlayerBatteryTier playerBatteryTier(Integer num) {
        if (num != null) {
            int intValue = num;
            if (intValue < 0 || intValue >= 101) {
                num = null;
            }
            if (num != null) {
                if (num.intValue() <= 10) {
                    return PlayerBatteryTier.CRITICAL;
                }
                if (num.intValue() <= 20) {
                    return PlayerBatteryTier.LOW;
                }
                return PlayerBatteryTier.NORMAL;
            }
        }
        return null;
    }

    public static final PlayerBatteryStatus playerBatteryStatus(int i, int i2, boolean z) {
        // Rejects a scale of zero or below (which also prevents dividing by zero), a negative
        // level, or a level above the scale. For example, level 45 with scale 100 gives a fraction
        // of 0.45.
        if (i2 <= 0 || i < 0 || i > i2) {
            return null;
        }
        return new PlayerBatteryStatus((double) i / i2, z);
    }

    static final String playerLocalClock() {
        // 24-hour format, using the default time zone of Calendar.getInstance.
        return DateFormat.format("HH:mm", Calendar.getInstance()).toString();
    }

    /**
     * Maps tier ordinals to switch cases. A constant missing at run time leaves its slot at 0,
     * which selects the default colour branch.
     */
    public static final class WhenMappings {
        public static final int[] $EnumSwitchMapping$0;

        static {
            int[] mapping = new int[PlayerBatteryTier.values().length];
            try {
                mapping[PlayerBatteryTier.LOW.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[PlayerBatteryTier.CRITICAL.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            $EnumSwitchMapping$0 = mapping;
        }
    }
}
