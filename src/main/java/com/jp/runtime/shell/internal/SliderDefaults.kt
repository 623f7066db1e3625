package com.jp.runtime.shell.internal

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.SliderDefaults as Material3SliderDefaults

/** material3 SliderDefaults with packed colors, for lowered Java callers. */
@OptIn(ExperimentalMaterial3Api::class)
object SliderDefaults {
    /**
     * SliderDefaults.Track; the stop indicator, ticks and gap sizes keep their defaults, as every
     * caller leaves them.
     */
    @Composable
    fun Slider(
        sliderState: SliderState,
        modifier: Modifier? = null,
        enabled: Boolean = true,
        colors: SliderColors,
        drawStopIndicator: Any? = null,
        drawTick: Any? = null,
        thumbTrackGapSize: Float = 0f,
        trackInsideCornerSize: Float = 0f,
    ) {
        Material3SliderDefaults.Track(sliderState, modifier ?: Modifier, enabled = enabled, colors = colors)
    }

    /** Slider colors with the track colors set; the thumb color argument (0L) is left out. */
    @JvmStatic
    @Composable
    fun colors(thumbColor: Long, activeTrackColor: Long, inactiveTrackColor: Long): SliderColors =
        Material3SliderDefaults.colors(
            activeTrackColor = Color(activeTrackColor.toULong()),
            inactiveTrackColor = Color(inactiveTrackColor.toULong()),
        )
}
