/*
 * Builds the per-index cell of the episode grid. Each cell is a text chip whose look depends on
 * whether its key matches the current key, and a tap routes the item to the caller's select
 * callback.
 */
package com.jp.runtime.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns a lambda rather than composing directly, so the grid invokes it once per index, and each
 * index must be within items. Selection is an exact string comparison: key "e2" with currentKey
 * "e2" gives a bold chip in full white on the brand color, while any other key gives a
 * normal-weight chip in 82% white over 9% white. The click action is remembered on onSelect and
 * item, so it is rebuilt only when either changes. Padding follows clickable, so the whole padded
 * chip is tappable.
 */
fun EpisodeSheetItemContent(
    items: List<ChromeEpisodeItem>,
    currentKey: String,
    onSelect: (ChromeEpisodeItem) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val selected = item.key == currentKey
    val baseColor = Color.White
    val textColor = if (selected) baseColor else baseColor.copy(alpha = 0.82f)
    Text(
        text = playerEpisodeChipLabel(item),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) AppShellDesign.brandDefault else baseColor.copy(alpha = 0.09f), RectangleShape)
            .clickable(onClick = remember(onSelect, item) { EpisodeSelectAction(onSelect, item) })
            .padding(horizontal = 4.dp, vertical = 11.dp),
        color = textColor,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}

/** The chip's label: the episode's name, or "第N集" (one-based) when it has none. */
internal fun playerEpisodeChipLabel(item: ChromeEpisodeItem): String = item.name.ifBlank { "第${item.index + 1}集" }
