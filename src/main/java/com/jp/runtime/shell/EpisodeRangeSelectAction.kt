/*
 * Builds a callback that writes the given index into the shared selected-range state.
 */
package com.jp.runtime.shell

import androidx.compose.runtime.MutableIntState

internal fun EpisodeRangeSelectAction(
    selectedRangeIndex: MutableIntState,
    index: Int,
): () -> Unit {
    return { selectedRangeIndex.intValue = index }
}
