/*
 * Produces the row renderer for a lazy list of cast routes: given an index, it looks up the route
 * and draws a rounded, clickable row with a cast icon, the route name and a status line. The
 * route's selected flag drives the status text and the row, icon and status colors. Clicking hands
 * the route id to onSelectRoute through PlayerCastRouteAction.
 */
package com.jp.runtime.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun PlayerCastItemContent(
    items: List<PlayerCastRouteItem>,
    onSelectRoute: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit {
    // items is captured when this lambda is built, so index must lie in 0 until items.size of that
    // list or items[index] throws; the clip applied before background is what rounds the
    // RectangleShape fill.
    return { index ->
        val item = items[index]
        // Selected rows get the brand color at 0.20 alpha. Other rows get white at 0.09 alpha. The click action is remembered per callback and item, so it is rebuilt only
        // when either changes.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        color = if (item.selected) AppShellDesign.brandDefault.copy(alpha = 0.20F) else Color.White.copy(alpha = 0.09F),
                        shape = RectangleShape,
                    ).clickable(
                        onClick = remember(onSelectRoute, item) { PlayerCastRouteAction(onSelectRoute, item) }
                    ).padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null, so accessibility services skip the icon and rely on the
            // name text.
            Icon(
                painter = painterResource(id = R.drawable.ic_jp_cast),
                contentDescription = null,
                modifier = Modifier.size(25.dp),
                tint = if (item.selected) AppShellDesign.brandDefault else Color.White,
            )
            // weight(1f, fill = true) gives the text column all the width left after the 25 dp
            // icon.
            Column(
                modifier =
                    Modifier
                        .padding(start = 12.dp)
                        .weight(1.0F, true),
            ) {
                Text(
                    text = item.name,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The status line shows one label when selected and another otherwise, colored to
                // match the icon in the selected case and in dimmed white otherwise.
                Text(
                    text = if (item.selected) "当前设备" else "点击连接",
                    modifier = Modifier.padding(top = 2.dp),
                    color = if (item.selected) AppShellDesign.brandDefault else Color.White.copy(alpha = 0.45F),
                    fontSize = 12.sp,
                )
            }
        }
    }
}
