package com.jp.runtime.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jp.runtime.shell.internal.AlignmentPresets
import com.jp.runtime.shell.internal.Assertions
import com.jp.runtime.shell.internal.ColorHelper
import com.jp.runtime.shell.internal.Column
import com.jp.runtime.shell.internal.ComposableLambdaFactory
import com.jp.runtime.shell.internal.DpHelper
import com.jp.runtime.shell.internal.DrawStyle
import com.jp.runtime.shell.internal.Icon
import com.jp.runtime.shell.internal.LazyItemScope
import com.jp.runtime.shell.internal.Row
import com.jp.runtime.shell.internal.RowWeightModifier
import com.jp.runtime.shell.internal.ScopeContextFactory
import com.jp.runtime.shell.internal.Text
import com.jp.runtime.shell.internal.TextStyleDefaults2
import com.jp.runtime.shell.internal.background
import com.jp.runtime.shell.internal.clickable
import com.jp.runtime.shell.internal.fillMaxWidth
import com.jp.runtime.shell.internal.padding
import com.jp.runtime.shell.internal.painterResource
import com.jp.runtime.shell.internal.size

/**
 * Builds the row for one cast route. The index must be valid for items.
 */
fun PlayerCastItemContent(
    items: List<PlayerCastRouteItem>,
    onSelectRoute: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val item = items[index]
        // Selected rows get the brand color at 0.20 alpha. Other rows get the default color at
        // 0.09 alpha. The click action is remembered per callback and item, so it is rebuilt only
        // when either changes.
        Row(
            modifier =
                DrawStyle
                    .fillMaxWidth()
                    .ScopeContextFactory(DpHelper.toDp(14.0F))
                    .background(
                        color = if (item.selected) ColorHelper.WITH_OPACITY(AppShellDesign.brandDefault, 0.20F) else ColorHelper.WITH_OPACITY(
                            ColorHelper.Default,
                            0.09F
                        ),
                        shape = ComposableLambdaFactory.RectangleShape,
                    ).clickable(
                        onClick = remember(onSelectRoute, item) { PlayerCastRouteAction(onSelectRoute, item) }
                    ).padding(horizontal = 16.0F, vertical = 14.0F),
            verticalAlignment = AlignmentPresets.CenterVertically,
        ) {
            // Decorative icon with a null description; the name text below carries the meaning.
            // Tint follows the selection.
            Icon(
                painter = painterResource(id = R.drawable.ic_jp_cast),
                contentDescription = null,
                modifier = DrawStyle.size(25.0F),
                tint = if (item.selected) AppShellDesign.brandDefault else ColorHelper.Default,
            )
            // A weight of 1 makes the text column take all width left after the icon.
            Column(
                modifier =
                    DrawStyle
                        .padding(start = 12.0F)
                        .then(RowWeightModifier(1.0F, true)),
            ) {
                Text(
                    text = item.name,
                    color = ColorHelper.Default,
                    fontSize = Assertions.sp(15),
                    fontWeight = TextStyleDefaults2.TitleFontWeight,
                )
                // The subtitle shows the current-device label when selected and the tap-to-connect
                // prompt otherwise.
                Text(
                    text = if (item.selected) "当前设备" else "点击连接",
                    modifier = DrawStyle.padding(top = 2.0F),
                    color = if (item.selected) AppShellDesign.brandDefault else ColorHelper.WITH_OPACITY(ColorHelper.Default, 0.45F),
                    fontSize = Assertions.sp(12),
                )
            }
        }
    }
}
