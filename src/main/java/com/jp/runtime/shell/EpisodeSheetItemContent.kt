package com.jp.runtime.shell

import com.jp.runtime.shell.internal.BackgroundHelper
import com.jp.runtime.shell.internal.ColorHelper
import com.jp.runtime.shell.internal.Composer
import com.jp.runtime.shell.internal.ComposerEmpty
import com.jp.runtime.shell.internal.ComposerImpl
import com.jp.runtime.shell.internal.FontWeights
import com.jp.runtime.shell.internal.GraphicsLayers
import com.jp.runtime.shell.internal.LayoutUtils
import com.jp.runtime.shell.internal.LazyGridItemScope
import com.jp.runtime.shell.internal.ModifierCompanion
import com.jp.runtime.shell.internal.ModifierSizing
import com.jp.runtime.shell.internal.ModifierUtils
import com.jp.runtime.shell.internal.RoundedShapes
import com.jp.runtime.shell.internal.Shapes
import com.jp.runtime.shell.internal.TextAlignment
import com.jp.runtime.shell.internal.TextComposable
import com.jp.runtime.shell.internal.TextUnits

/**
 * One episode chip in the grid. Whether it is selected comes from key equality with currentKey,
 * not from a flag on the item.
 */
class EpisodeSheetItemContent(
    private val items: List<ChromeEpisodeItem>,
    private val currentKey: String,
    private val onSelect: (ChromeEpisodeItem) -> Unit
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        // 根据参数变化计算重组标记
        var dirty: Int
        if ((changed and 6) == 0) {
            dirty = changed or (if ((composer as ComposerImpl).changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if ((composer as ComposerImpl).changed(index)) 32 else 16)
        }
        // Same skip test as the cast row: 146 needs scope and index unchanged plus bit 7 from
        // changed.
        val parametersChanged = (dirty and 0x93) != 146
        val skipFlag = dirty and 1
        val impl = composer as ComposerImpl
        if (impl.shouldExecute(skipFlag, parametersChanged)) {
            val item = items[index]
            impl.startReplaceGroup(-1018100381)
            // Every item whose key equals currentKey is highlighted, so duplicate keys highlight
            // several chips.
            val selected = item.key == currentKey
            val label = playerEpisodeChipLabel(item)
            val baseColor: Long
            val textColor: Long
            // Both branches use white as the base; only unselected text drops to 82% alpha.
            if (selected) {
                baseColor = ColorHelper.WHITE
                textColor = baseColor
            } else {
                baseColor = ColorHelper.WHITE
                textColor = ColorHelper.withAlpha(baseColor, 0.82f)
            }
            val fontSize = TextUnits.sp(13)
            val fontWeight = if (selected) FontWeights.BOLD else FontWeights.NORMAL
            val background = BackgroundHelper.background(
                GraphicsLayers.clip(
                    ModifierSizing.fillMaxWidth(ModifierCompanion.INSTANCE, 1.0f), RoundedShapes.rounded(9.0f), 518143
                ),
                if (selected) AppShellDesign.brandDefault else ColorHelper.withAlpha(baseColor, 0.09f),
                Shapes.RECTANGLE
            )
            // The remembered click action is rebuilt only when onSelect or the item changes.
            val invalid = impl.changed(onSelect) or impl.changed(item)
            var onClick = impl.rememberedValue()
            if (invalid || onClick === ComposerEmpty.VALUE) {
                onClick = EpisodeSelectAction(onSelect, item)
                impl.updateRememberedValue(onClick)
            }
            TextComposable.text(
                label,
                LayoutUtils.paddingSymmetric(ModifierUtils.clickable(background, false, onClick as () -> Unit, 15), 4.0f, 11.0f),
                textColor, fontSize, fontWeight, 0L, TextAlignment(3), 0L, 2, false, 2, 0,
                null, impl, 24576, 24960, 240552
            )
            // Only a replace group was opened here and no layout node, so a single end closes it.
            impl.end(false)
            return
        }
        impl.skipToGroupEnd()
    }
}
