package com.jp.runtime.shell.internal

import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale

/** How a layout node measures its children, as the lowered splash code holds it. */
open class LayoutPolicy(@JvmField val policy: androidx.compose.ui.layout.MeasurePolicy)

/** The same, under the name the splash status code uses. */
class MeasurePolicy(policy: androidx.compose.ui.layout.MeasurePolicy) : LayoutPolicy(policy)

/** An alignment of children in their box. */
class AlignmentValue(@JvmField val alignment: Alignment)

object AlignmentPresets {
    @JvmField val center = AlignmentValue(Alignment.Center)
    @JvmField val TopStart = AlignmentValue(Alignment.TopStart)
    /** A box's default content alignment. */
    @JvmField val contentAlignment = TopStart
}

/** How an image is scaled into its bounds. */
class ScaleMode(@JvmField val scale: ContentScale)

object ContentScales {
    @JvmField val fit = ScaleMode(ContentScale.Fit)
    @JvmField val crop = ScaleMode(ContentScale.Crop)
}
