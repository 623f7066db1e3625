package com.jp.bootstrap.internal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Arrangement.spacedBy(space.dp, alignment), with the alignment given as the function of
 * (remaining space, layout direction) to offset that spacedBy builds.
 */
class SpacedArrangement(space: Float, alignment: (Int, LayoutDirection) -> Int) :
    Arrangement.Horizontal by Arrangement.spacedBy(
        space.dp,
        Alignment.Horizontal { size, room, layoutDirection -> alignment(room - size, layoutDirection) },
    )
