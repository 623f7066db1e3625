/*
 * Holds default text sizes and colors and merges optional overrides into a resolved text style.
 * merge treats each null object, each size or spacing whose unit bits are zero and each color of
 * 16L as not supplied, and keeps the style's own value there. When every supplied value already
 * equals the current one, the same instance comes back; otherwise a new style is built field by
 * field.
 */
package com.jp.runtime.shell.internal;

public abstract class TextStyleDefaults {

    /**
     * Built once during class initialization: 14 sp for the default size and 0 sp for zeroSize.
     */
    public static final long defaultSize = Assertions.spOf(14);

    public static final long zeroSize = Assertions.spOf(0);

    public static final long defaultColor = ColorHelper.secondaryColor;

    public static final TextForeground defaultBrush;

    static {
        long primaryColor = ColorHelper.primaryColor;
        // Falls back to the shared EmptyBrush when the primary color is 16L, the value merge also
        // treats as no color.
        defaultBrush = primaryColor != 16L ? new SolidForeground(primaryColor) : EmptyBrush.INSTANCE;
    }

    public static final ResolvedTextStyle merge(ResolvedTextStyle resolvedTextStyle, long color, PaintBrush brush, float alpha,
            long textStyleDefaultSize, FontWeightSpec fontWeight, FontStyleSpec fontStyle, FontSynthesisSpec fontSynthesis,
            FontFamilySpec fontFamily, String fontFeatureSettings, long letterSpacing, BaselineShiftSpec baselineShift,
            GeometricTransformSpec textGeometricTransform, LocaleListSpec localeList, long backgroundColor,
            TextDecorationSpec textDecoration, ShadowSpec textShadow, DrawStyleSpec drawStyle) {
        UnitType[] unitTypes = SpanUtils.unitTypes;
        // Bits 32 to 39 of the packed size are kept; zero there means no size was given, so
        // fontSize stays as it is.
        long fontSizeType = textStyleDefaultSize & 0xff00000000L;
        // The style itself is returned when no argument would change it.
        boolean unchanged = fontSizeType == 0L || SpanUtils.equalsUnit(textStyleDefaultSize, resolvedTextStyle.fontSize);
        // The plain color is compared only when no brush is given and a color was supplied, since
        // a brush takes priority over color.
        if (unchanged && brush == null && color != 16L) {
            long currentColor = resolvedTextStyle.foreground.color();
            int colorMarker = ColorHelper.unspecifiedMarker;
            unchanged = ColorValue.sameColor(color, currentColor);
        }
        // Each null or unset argument counts as unchanged; the brush comparison runs even for a
        // null brush, and alpha is compared only when a brush is present.
        unchanged = unchanged
                && (fontStyle == null || fontStyle.equals(resolvedTextStyle.fontStyle))
                && (fontWeight == null || fontWeight.equals(resolvedTextStyle.fontWeight))
                && (fontFamily == null || fontFamily == resolvedTextStyle.fontFamily)
                && ((letterSpacing & 0xff00000000L) == 0L || SpanUtils.equalsUnit(letterSpacing, resolvedTextStyle.letterSpacing))
                && (textDecoration == null || textDecoration.equals(resolvedTextStyle.textDecoration))
                && DrawStyleSpec.areEqual(brush, resolvedTextStyle.foreground.brush())
                && (brush == null || alpha == resolvedTextStyle.foreground.alpha())
                && (fontSynthesis == null || fontSynthesis.equals(resolvedTextStyle.fontSynthesis))
                && (fontFeatureSettings == null || fontFeatureSettings.equals(resolvedTextStyle.fontFeatureSettings))
                && (baselineShift == null || baselineShift.equals(resolvedTextStyle.baselineShift))
                && (textGeometricTransform == null || textGeometricTransform.equals(resolvedTextStyle.textGeometricTransform))
                && (localeList == null || localeList.equals(resolvedTextStyle.localeList));
        // The background counts as unchanged when it is 16L or matches the current one.
        if (unchanged && backgroundColor != 16L) {
            long currentBackground = resolvedTextStyle.background;
            int colorMarker = ColorHelper.unspecifiedMarker;
            unchanged = ColorValue.sameColor(backgroundColor, currentBackground);
        }
        if (unchanged
                && (textShadow == null || textShadow.equals(resolvedTextStyle.shadow))
                && (drawStyle == null || drawStyle.equals(resolvedTextStyle.drawStyle))) {
            return resolvedTextStyle;
        }
        TextForeground foreground = EmptyBrush.INSTANCE;
        // A solid brush becomes a solid foreground of its color with alpha applied, unless the
        // result is 16L, in which case the empty foreground remains.
        if (brush != null) {
            if (brush instanceof SolidPaintBrush) {
                long tinted = ColorMath.withAlpha(((SolidPaintBrush) brush).color, alpha);
                if (tinted != 16L) {
                    foreground = new SolidForeground(tinted);
                }
            } else {
                // Only solid and shader brushes are handled; for any other type
                // ContractChecks.unreachable runs and null is returned.
                if (!(brush instanceof ShaderPaintBrush)) {
                    ContractChecks.unreachable();
                    return null;
                }
                foreground = new BrushForeground((ShaderPaintBrush) brush, alpha);
            }
        } else if (color != 16L) {
            foreground = new SolidForeground(color);
        }
        TextForeground mergedForeground = resolvedTextStyle.foreground.merge(foreground);
        FontFamilySpec mergedFamily = fontFamily == null ? resolvedTextStyle.fontFamily : fontFamily;
        // Size and spacing use the same zero-unit test as the fast path, so both agree on what
        // counts as supplied.
        long mergedSize = fontSizeType == 0L ? resolvedTextStyle.fontSize : textStyleDefaultSize;
        // Each remaining field takes the argument when supplied and otherwise the style's own
        // value.
        FontWeightSpec mergedWeight = fontWeight == null ? resolvedTextStyle.fontWeight : fontWeight;
        FontStyleSpec mergedStyle = fontStyle == null ? resolvedTextStyle.fontStyle : fontStyle;
        FontSynthesisSpec mergedSynthesis = fontSynthesis == null ? resolvedTextStyle.fontSynthesis : fontSynthesis;
        String mergedFeatures = fontFeatureSettings == null ? resolvedTextStyle.fontFeatureSettings : fontFeatureSettings;
        long mergedSpacing = (letterSpacing & 0xff00000000L) == 0L ? resolvedTextStyle.letterSpacing : letterSpacing;
        BaselineShiftSpec mergedShift = baselineShift == null ? resolvedTextStyle.baselineShift : baselineShift;
        GeometricTransformSpec mergedTransform = textGeometricTransform == null ? resolvedTextStyle.textGeometricTransform : textGeometricTransform;
        LocaleListSpec mergedLocales = localeList == null ? resolvedTextStyle.localeList : localeList;
        long mergedBackground = backgroundColor == 16L ? resolvedTextStyle.background : backgroundColor;
        TextDecorationSpec mergedDecoration = textDecoration == null ? resolvedTextStyle.textDecoration : textDecoration;
        ShadowSpec mergedShadow = textShadow == null ? resolvedTextStyle.shadow : textShadow;
        DrawStyleSpec mergedDrawStyle = drawStyle == null ? resolvedTextStyle.drawStyle : drawStyle;
        return new ResolvedTextStyle(mergedForeground, mergedSize, mergedWeight, mergedStyle, mergedSynthesis, mergedFamily,
                mergedFeatures, mergedSpacing, mergedShift, mergedTransform, mergedLocales, mergedBackground,
                mergedDecoration, mergedShadow, mergedDrawStyle);
    }
}
