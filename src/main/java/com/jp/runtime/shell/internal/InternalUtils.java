/*
 * Gathers unrelated static helpers: string building and logging, argument checks, density and
 * text-unit conversions on packed values, intrinsic-size measurement, draw calls that fill in
 * defaults from a bit mask, and small hash and map utilities. Packed-pair helpers share one
 * layout, the first float in the high 32 bits and the second in the low 32. The draw helpers use a
 * default only when its mask bit is set, and the rectangle helpers reuse subtractOffsets to size a
 * rect from scope.size().
 */
package com.jp.runtime.shell.internal;

import android.net.Uri;

import java.nio.ByteBuffer;
import java.util.HashMap;

public abstract class InternalUtils {

    /**
     * The builder is mutated, and the returned string is its whole contents, not just the appended
     * parts; the int and two-string variants work the same way.
     */
    public static String appendFloatAndChar(StringBuilder s, float f, char c) {
        s.append(f);
        s.append(c);
        return s.toString();
    }

    public static String appendIntAndChar(StringBuilder s, int i, char c) {
        s.append(i);
        s.append(c);
        return s.toString();
    }

    public static String appendTwoStrings(StringBuilder s, String str, String str2) {
        s.append(str);
        s.append(str2);
        return s.toString();
    }

    /**
     * Runs TimeUtils.check on each argument in order, so a throw from one skips the rest.
     */
    public static void checkInts(int first, int second, int third, int fourth, int fifth) {
        TimeUtils.check(first);
        TimeUtils.check(second);
        TimeUtils.check(third);
        TimeUtils.check(fourth);
        TimeUtils.check(fifth);
    }

    /**
     * Sets the value under the key on composer before applying the function to target.
     */
    public static void applyAndPostApply(int value, ComposerState composer, NodeSetterKey nodeSetterKey,
            ComposerState target, ApplierFunction applierFunction) {
        NodeUpdater.set(composer, nodeSetterKey, value);
        NodeUpdater.apply(target, applierFunction);
    }

    /**
     * If both keys are equal, secondValue replaces firstValue because it is put last.
     */
    public static void putTwo(int firstValue, HashMap hashMap, String firstKey, int secondValue, String secondKey) {
        hashMap.put(firstKey, firstValue);
        hashMap.put(secondKey, secondValue);
    }

    /**
     * Null returns quietly; any non-null value leads to CoroutineFailure.raise().
     */
    public static void completeIfNonNull(Object value) {
        if (value == null) {
            return;
        }
        CoroutineFailure.raise();
    }

    /**
     * Logs prefix followed by the decimal value under tag, e.g. prefix "n=" and 3 log "n=3".
     */
    public static void putConcatInt(String prefix, int value, String tag) {
        DrawStyleSpec.logMessage(tag, new StringBuilder(prefix).append(value).toString());
    }

    public static void putConcatStr(String prefix, String suffix, String tag) {
        DrawStyleSpec.logMessage(tag, new StringBuilder(prefix).append(suffix).toString());
    }

    public static boolean isNonNull(OptionalTarget target) {
        return target != null;
    }

    public static boolean isNonNullObject(Object value) {
        return value != null;
    }

    public static void checkIntsAlt(int first, int second, int third, int fourth, int fifth) {
        ArrangementHolder.check(first);
        ArrangementHolder.check(second);
        ArrangementHolder.check(third);
        ArrangementHolder.check(fourth);
        ArrangementHolder.check(fifth);
    }

    /**
     * Zero throws a NullPointerException through throw null; any other value drops by one, e.g. 5
     * gives 4.
     */
    public static int decrementNonZero(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    public static MeasuredItem measureChild(LayoutOwner owner, int index) {
        ItemListState measuredChildren = (ItemListState) owner.state;
        SnapshotState snapshot = SnapshotScope.current();
        // The current read observer is captured first so the restore below can reinstate it.
        Invokable1 observer = snapshot != null ? snapshot.readObserver() : null;
        SnapshotState previous = SnapshotScope.enterWithoutObservation(snapshot);
        LayoutSnapshot value;
        // Reads the layout info without registering a snapshot read.
        try {
            value = (LayoutSnapshot) measuredChildren.layoutInfo.getValue();
        } finally {
            // Restoring in finally brings back the previous snapshot even when getValue throws.
            SnapshotScope.restore(snapshot, previous, observer);
        }
        // The snapshot's key index and the state's measure key go to the provider, and the
        // callback carries the index and that snapshot.
        return measuredChildren.itemProvider.getAndMeasure(index, value.keyIndex, measuredChildren.measureKey,
                new IndexedCallback(index, value));
    }

    /**
     * The scope is ignored; each call builds a new LayoutWeight of 1.0 with the flag true.
     */
    public static ModifierElement defaultWeight(ScopeMarker scope) {
        return new LayoutWeight(1.0F, true);
    }

    public static boolean hasReached(TimeSource source, long time) {
        // True once time is at or past source.elapsed(); e.g. elapsed 100 gives true for 100 and
        // false for 99.
        return time >= source.elapsed();
    }

    /**
     * Wraps the item as a max-height intrinsic measurable, builds constraints from size with flag
     * 13, measures it in an intrinsics scope carrying the caller's layout direction, and returns
     * the height.
     */
    public static int maxIntrinsicHeight(LayoutMeasurer measurer, IntrinsicScope scope, IntrinsicMeasurableItem measurable, int size) {
        IntrinsicDimension dimension = IntrinsicDimension.Height;
        IntrinsicMinMax minMax = IntrinsicMinMax.Max;
        DefaultIntrinsicMeasurable wrapped = new DefaultIntrinsicMeasurable(measurable, minMax, dimension, 1);
        long constraints = ConstraintsFactory.create(size, 0, 13);
        LayoutDirectionValue layoutDirection = scope.getLayoutDirection();
        return measurer.measure(new IntrinsicsMeasureScope(scope, layoutDirection), wrapped, constraints).height();
    }

    /**
     * Mirrors maxIntrinsicHeight for width: size goes in the second slot of create, with flag 7.
     */
    public static int maxIntrinsicWidth(LayoutMeasurer measurer, IntrinsicScope scope, IntrinsicMeasurableItem measurable, int size) {
        IntrinsicDimension dimension = IntrinsicDimension.Width;
        IntrinsicMinMax minMax = IntrinsicMinMax.Max;
        DefaultIntrinsicMeasurable wrapped = new DefaultIntrinsicMeasurable(measurable, minMax, dimension, 1);
        long constraints = ConstraintsFactory.create(0, size, 7);
        LayoutDirectionValue layoutDirection = scope.getLayoutDirection();
        return measurer.measure(new IntrinsicsMeasureScope(scope, layoutDirection), wrapped, constraints).width();
    }

    /**
     * Differs from maxIntrinsicHeight only in requesting the Min intrinsic.
     */
    public static int minIntrinsicHeight(LayoutMeasurer measurer, IntrinsicScope scope, IntrinsicMeasurableItem measurable, int size) {
        IntrinsicDimension dimension = IntrinsicDimension.Height;
        IntrinsicMinMax minMax = IntrinsicMinMax.Min;
        DefaultIntrinsicMeasurable wrapped = new DefaultIntrinsicMeasurable(measurable, minMax, dimension, 1);
        long constraints = ConstraintsFactory.create(size, 0, 13);
        LayoutDirectionValue layoutDirection = scope.getLayoutDirection();
        return measurer.measure(new IntrinsicsMeasureScope(scope, layoutDirection), wrapped, constraints).height();
    }

    /**
     * Differs from maxIntrinsicWidth only in requesting the Min intrinsic.
     */
    public static int minIntrinsicWidth(LayoutMeasurer measurer, IntrinsicScope scope, IntrinsicMeasurableItem measurable, int size) {
        IntrinsicDimension dimension = IntrinsicDimension.Width;
        IntrinsicMinMax minMax = IntrinsicMinMax.Min;
        DefaultIntrinsicMeasurable wrapped = new DefaultIntrinsicMeasurable(measurable, minMax, dimension, 1);
        long constraints = ConstraintsFactory.create(0, size, 7);
        LayoutDirectionValue layoutDirection = scope.getLayoutDirection();
        return measurer.measure(new IntrinsicsMeasureScope(scope, layoutDirection), wrapped, constraints).width();
    }

    /**
     * Either infinity maps to Integer.MAX_VALUE; finite values round half up, e.g. 2.5 px gives 3,
     * and NaN becomes 0 under Math.round.
     */
    public static int roundToPx(float value, DensityScope density) {
        float px = density.toPx(value);
        if (Float.isInfinite(px)) {
            return Integer.MAX_VALUE;
        }
        return Math.round(px);
    }

    public static float textUnitToDp(long value, DensityScope density) {
        if (!UnitType.sameType(SpanUtils.unitType(value), 4294967296L)) {
            throw new IllegalArgumentException("Only Sp can convert to Px");
        }
        float[] scales = FontScaleTables.scales;
        float raw;
        float scale;
        // From scale 1.03 up a nonlinear converter for the scale is tried; without one, or below
        // that threshold, the raw value is multiplied by the scale, e.g. 14 at scale 1.0 gives 14.
        if (density.fontScale() >= 1.03F) {
            FontScaleConverter converter = FontScaleTables.forScale(density.fontScale());
            raw = SpanUtils.unitValue(value);
            if (converter != null) {
                return converter.spToDp(raw);
            }
            scale = density.fontScale();
        } else {
            raw = SpanUtils.unitValue(value);
            scale = density.fontScale();
        }
        return scale * raw;
    }

    public static long toDpSize(long size, DensityScope density) {
        // Both halves are converted separately and repacked; the one special value compared
        // against passes through untouched.
        if (size != 9205357640488583168L) {
            return DpSizes.pack(density.toDp(Float.intBitsToFloat((int) (size >> 32))),
                    density.toDp(Float.intBitsToFloat((int) (size & 0xffffffffL))));
        }
        return 9205357640488583168L;
    }

    public static float textUnitToPx(long value, DensityScope density) {
        if (!UnitType.sameType(SpanUtils.unitType(value), 4294967296L)) {
            throw new IllegalArgumentException("Only Sp can convert to Px");
        }
        // Converts in two steps through the density, sp to dp and then dp to px.
        return density.toPx(density.spToDp(value));
    }

    public static long toPxSize(long size, DensityScope density) {
        if (size != 9205357640488583168L) {
            float width = density.toPx(Float.intBitsToFloat((int) (size >> 32)));
            float height = density.toPx(Float.intBitsToFloat((int) (size & 0xffffffffL)));
            // The low half is masked to 32 bits so sign extension of a negative int cannot
            // overwrite the high half.
            return (long) Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(height) & 0xffffffffL;
        }
        return 9205357640488583168L;
    }

    /**
     * Reverses textUnitToDp: from scale 1.03 a converter's dpToSp is preferred, otherwise the
     * value is divided by the scale, e.g. 18 at scale 0.9 gives 20; the result carries the unit
     * type the sp checks require.
     */
    public static long dpToTextUnit(float value, DensityScope density) {
        float[] scales = FontScaleTables.scales;
        if (density.fontScale() >= 1.03F) {
            FontScaleConverter converter = FontScaleTables.forScale(density.fontScale());
            return Assertions.packTextUnit(4294967296L, converter != null ? converter.dpToSp(value) : value / density.fontScale());
        }
        return Assertions.packTextUnit(4294967296L, value / density.fontScale());
    }

    /**
     * Subtracts component-wise, e.g. (10, 5) minus (3, 2) gives (7, 3).
     */
    public static long subtractOffsets(long first, long second) {
        float x = Float.intBitsToFloat((int) (first >> 32)) - Float.intBitsToFloat((int) (second >> 32));
        float y = Float.intBitsToFloat((int) (first & 0xffffffffL)) - Float.intBitsToFloat((int) (second & 0xffffffffL));
        return (long) Float.floatToRawIntBits(x) << 32 | Float.floatToRawIntBits(y) & 0xffffffffL;
    }

    public static Object runOnMain(ThreadScheduler scheduler, SuspendBlock block) {
        return scheduler.dispatch(ThreadKind.Main, block);
    }

    /**
     * Bit 4 of mask replaces the given center with scope.center().
     */
    public static void drawCircleDefault(DrawCanvasScope scope, long color, float radius, long center, int mask) {
        scope.drawCircle(radius, color, (mask & 4) != 0 ? scope.center() : center);
    }

    /**
     * The source offset is always 0; bit 0x10 reuses size as destination size, 0x20 forces alpha
     * 1.0, and 0x200 forces filter quality 1.
     */
    public static void drawImageDefault(DrawCanvasScope scope, ImageBitmapData image, long size, long dstSize, float alpha,
            ColorFilterSpec colorFilter, int filterQuality, int mask) {
        scope.drawImage(image, 0L, size, (mask & 0x10) != 0 ? size : dstSize, (mask & 0x20) != 0 ? 1.0F : alpha, colorFilter,
                (mask & 0x200) != 0 ? 1 : filterQuality);
    }

    /**
     * Bit 4 forces alpha 1.0, bit 8 swaps in the fill style, and bit 0x20 passes 3 instead of 0 as
     * the last argument.
     */
    public static void drawPathDefault(DrawCanvasScope scope, PathData path, PaintBrush brush, float alpha, StrokeStyleSpec style, int mask) {
        scope.drawPath(path, brush, (mask & 4) != 0 ? 1.0F : alpha, (mask & 8) != 0 ? FillStyle.INSTANCE : style,
                (mask & 0x20) != 0 ? 3 : 0);
    }

    /**
     * Bits 8 and 0x10 force alpha 1.0 and the fill style.
     */
    public static void drawRectDefault(BrushDrawScope scope, PaintBrush brush, long topLeft, long size, float alpha,
            DrawStyleSpec style, int mask) {
        // With bit 2 the rect starts at 0L; with bit 4 its size becomes the scope size minus that
        // origin, so it reaches the scope's far edge.
        long origin = (mask & 2) != 0 ? 0L : topLeft;
        scope.drawRect(brush, origin, (mask & 4) != 0 ? subtractOffsets(scope.size(), origin) : size,
                (mask & 8) != 0 ? 1.0F : alpha, (mask & 0x10) != 0 ? FillStyle.INSTANCE : style);
    }

    public static void drawColorRectDefault(DrawCanvasScope scope, long color, long size, int mask) {
        // Always drawn from 0L with the fill style; bit 4 covers the whole scope, and bit 0x40
        // passes 3 instead of 0.
        scope.drawRect(color, 0L, (mask & 4) != 0 ? subtractOffsets(scope.size(), 0L) : size, FillStyle.INSTANCE,
                (mask & 0x40) != 0 ? 3 : 0);
    }

    public static void drawRoundRectDefault(BrushDrawScope scope, PaintBrush brush, long topLeft, long size, long cornerRadius,
            DrawStyleSpec style, int mask) {
        // Origin and size follow the bits 2 and 4 rule of drawRectDefault; alpha is always 1.0.
        long origin = (mask & 2) != 0 ? 0L : topLeft;
        scope.drawRoundRect(brush, origin, (mask & 4) != 0 ? subtractOffsets(scope.size(), origin) : size, cornerRadius, 1.0F,
                (mask & 0x20) != 0 ? FillStyle.INSTANCE : style);
    }

    public static long getContentLength(ContentMetadata contentMetadata) {
        // The stored bytes are read as a big-endian long; a missing entry yields -1, and fewer
        // than 8 bytes throws BufferUnderflowException.
        byte[] bytes = (byte[]) contentMetadata.metadata.get("exo_len");
        if (bytes != null) {
            return ByteBuffer.wrap(bytes).getLong();
        }
        return -1L;
    }

    public static void addSingleItem(ItemScope scope, ComposableLambda content) {
        // The scope must be an ItemScopeImpl or this cast fails.
        IntervalList intervals = ((ItemScopeImpl) scope).intervals;
        IndexedCallback keyFactory = new IndexedCallback(5);
        ComposableWrapper wrapper = new ComposableWrapper(1, content);
        ComposableLambda lambda = new ComposableLambda(-857469575, wrapper, true);
        intervals.addInterval(1, new ItemInterval(null, keyFactory, lambda));
    }

    public static int hashWithFloat(int hash, int multiplier, float value) {
        // Adds the float's bits to the running hash, then multiplies; e.g. hash 1, multiplier 31,
        // value 0.0 gives 31, and large products wrap in int arithmetic.
        return (Float.floatToIntBits(value) + hash) * multiplier;
    }

    public static int hashWithLong(int hash, int multiplier, long value) {
        return (HashHelper.hashLong(value) + hash) * multiplier;
    }

    public static PendingResult newPendingResult(String value) {
        // The string is only validated; the new PendingResult does not keep it.
        StringValidator.validate(value);
        return new PendingResult();
    }

    public static Object getAfterKeyCheck(HashMap map, Uri checkedKey, Uri lookupKey) {
        // The check covers checkedKey, while the value comes from lookupKey and is null when that
        // key is absent.
        Assertions.checkState(map.containsKey(checkedKey));
        return map.get(lookupKey);
    }

    public static String concat3(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }
}
