/*
 * Renders one row of the cast-device sheet's lazy list by driving the composer directly. It first
 * works out whether the scope or index changed, then either skips the whole group or rebuilds the
 * row. The row is a rounded, clickable node that holds a cast icon and a column with the route
 * name and a status line. Selection tints the background, the icon and the status. Nodes nest
 * strictly: replace group, then row node, then column node, closed in reverse order. The tap
 * lambda is cached in the composer's slots, so it is rebuilt only when the route or the callback
 * changes.
 */
package com.jp.runtime.shell

import com.jp.runtime.shell.internal.AlignmentPresets
import com.jp.runtime.shell.internal.ArrangementHolder
import com.jp.runtime.shell.internal.BackgroundHelper
import com.jp.runtime.shell.internal.ColorFactory
import com.jp.runtime.shell.internal.ColorHelper
import com.jp.runtime.shell.internal.ColumnHelper
import com.jp.runtime.shell.internal.Composer
import com.jp.runtime.shell.internal.ComposerEmpty
import com.jp.runtime.shell.internal.ComposerImpl
import com.jp.runtime.shell.internal.FontWeights
import com.jp.runtime.shell.internal.GraphicsLayers
import com.jp.runtime.shell.internal.IconHelper
import com.jp.runtime.shell.internal.KeyHashUpdater
import com.jp.runtime.shell.internal.LayoutNodeKeys
import com.jp.runtime.shell.internal.LayoutUtils
import com.jp.runtime.shell.internal.LazyItemScope
import com.jp.runtime.shell.internal.ModifierCompanion
import com.jp.runtime.shell.internal.ModifierSizing
import com.jp.runtime.shell.internal.ModifierUtils
import com.jp.runtime.shell.internal.NodeUpdater
import com.jp.runtime.shell.internal.PainterResources
import com.jp.runtime.shell.internal.RoundedShapes
import com.jp.runtime.shell.internal.RowLayouts
import com.jp.runtime.shell.internal.RowWeightModifier
import com.jp.runtime.shell.internal.Shapes
import com.jp.runtime.shell.internal.TextComposable
import com.jp.runtime.shell.internal.TextUnits

class CastSheetItemContent(
    private val items: List<PlayerCastRouteItem>,
    private val onSelectRoute: (PlayerCastRouteItem) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // 根据参数变化计算重组标记
        var dirty: Int
        // When the caller's bits with values 2 and 4 are both clear, the scope's state is unknown,
        // so the composer is asked: 4 marks it changed and 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if ((composer as ComposerImpl).changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        // The index works the same way in the 0x30 field: 32 if it differs from the last pass, 16
        // if it is equal.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if ((composer as ComposerImpl).changed(index)) 32 else 16)
        }
        // Masking with 0x93 keeps the values 1, 2, 16 and 128, and only exactly 2+16+128 = 146
        // counts as unchanged. For example, an unchanged scope (2), an unchanged index (16) and
        // 128 set give 146, so the result is false; if the index moved, 32 replaces 16, the masked
        // value is 130, and the result is true.
        val parametersChanged = (dirty and 0x93) != 146
        val skipFlag = dirty and 1
        // Every composer call below assumes a ComposerImpl; the cast throws ClassCastException for
        // any other Composer.
        val impl = composer as ComposerImpl
        // When the composer allows execution, the row is rebuilt; otherwise the previous output is
        // kept via skipToGroupEnd.
        if (impl.shouldExecute(skipFlag, parametersChanged)) {
            // The index must be valid for items, or this throws IndexOutOfBoundsException.
            val item = items[index]
            // Opens the group that the final end(false) closes; its key is a fixed constant for
            // this call site.
            impl.startReplaceGroup(-168691367)
            val modifier = ModifierCompanion.INSTANCE
            // The order matters: width is filled, then clipped to 14-radius corners, then painted,
            // so the fill follows the rounding. Selected rows get the brand color at 18% alpha,
            // others a fixed color.
            val background = BackgroundHelper.background(
                GraphicsLayers.clip(ModifierSizing.fillMaxWidth(modifier, 1.0f), RoundedShapes.rounded(14.0f), 518143),
                if (item.selected) ColorHelper.withAlpha(AppShellDesign.brandDefault, 0.18f)
                else ColorFactory.color(4280624425L),
                Shapes.RECTANGLE
            )
            // Uses or rather than || so both changed calls always run, which keeps the composer's
            // slot reads the same on every pass.
            val invalid = impl.changed(onSelectRoute) or impl.changed(item)
            var onClick = impl.rememberedValue()
            // The lambda is rebuilt when the callback or item changed, or on first composition
            // while the slot still holds the empty marker; otherwise the cached instance is
            // reused.
            if (invalid || onClick === ComposerEmpty.VALUE) {
                onClick = { onSelectRoute(item) }
                impl.updateRememberedValue(onClick)
            }
            // Padding comes after clickable, so the tappable, tinted area includes the padding.
            val rowModifier = LayoutUtils.paddingSymmetric(
                ModifierUtils.clickable(background, false, onClick as () -> Unit, 15), 16.0f, 14.0f
            )
            val verticalAlignment = AlignmentPresets.CenterVertically
            val rowPolicy = RowLayouts.rowMeasurePolicy(ArrangementHolder.Start, verticalAlignment, impl, 48)
            val rowKeyHash = impl.compoundKeyHash
            // Folds the 64-bit hash into an Int by xoring its halves; for example, a high half of
            // 1 and a low half of 2 give 3.
            val rowHash = (rowKeyHash xor (rowKeyHash ushr 32)).toInt()
            val rowLocals = impl.currentCompositionLocalMap()
            val rowMaterialized = ModifierUtils.materialize(impl, rowModifier)
            val constructor = LayoutNodeKeys.Constructor
            // 创建或复用行节点
            impl.startReusableNode()
            // Inserting means this position is being composed for the first time, so a node is
            // created; later passes reuse the existing one.
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            val setMeasurePolicy = LayoutNodeKeys.SetMeasurePolicy
            // Node properties are pushed in this order: measure policy, composition locals, key
            // hash and its apply step, then modifier.
            NodeUpdater.set(impl, setMeasurePolicy, rowPolicy)
            val setCompositionLocals = LayoutNodeKeys.SetCompositionLocalMap
            NodeUpdater.set(impl, setCompositionLocals, rowLocals)
            val setCompositeKeyHash = LayoutNodeKeys.SetCompositeKeyHash
            NodeUpdater.set(impl, setCompositeKeyHash, rowHash)
            val applyCompositeKeyHash = LayoutNodeKeys.ApplyCompositeKeyHash
            NodeUpdater.update(impl, applyCompositeKeyHash)
            val setModifier = LayoutNodeKeys.SetModifier
            NodeUpdater.set(impl, setModifier, rowMaterialized)
            val icon = PainterResources.painterResource(R.drawable.ic_jp_cast, impl, 0)
            // When selected, the icon and the status line share the brand color; the unselected
            // icon is white.
            val tint = if (item.selected) AppShellDesign.brandDefault else ColorHelper.WHITE
            IconHelper.icon(icon, null, ModifierSizing.size(modifier, 25.0f), tint, impl, 440, 0)
            val columnModifier = LayoutUtils.paddingWithDefaults(modifier, 12.0f, 0.0f, 0.0f, 14)
                .then(RowWeightModifier(1.0f, true))
            val columnPolicy = ColumnHelper.columnMeasurePolicy(ArrangementHolder.Top, AlignmentPresets.Start, impl, 0)
            val columnKeyHash = impl.compoundKeyHash
            val columnHash = (columnKeyHash xor (columnKeyHash ushr 32)).toInt()
            val columnLocals = impl.currentCompositionLocalMap()
            val columnMaterialized = ModifierUtils.materialize(impl, columnModifier)
            // 创建或复用名称/状态列节点
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            NodeUpdater.set(impl, setMeasurePolicy, columnPolicy)
            NodeUpdater.set(impl, setCompositionLocals, columnLocals)
            // Unlike the row, the column sets and applies its key hash in one KeyHashUpdater call.
            KeyHashUpdater.setKeyHash(columnHash, impl, setCompositeKeyHash, impl, applyCompositeKeyHash)
            NodeUpdater.set(impl, setModifier, columnMaterialized)
            val name = item.name
            val textColor = ColorHelper.WHITE
            TextComposable.text(
                name, null, textColor, TextUnits.sp(15), FontWeights.NORMAL, 0L, null, 0L, 0, false, 0, 0, null,
                impl, 1597824, 0, 262058
            )
            // Selected rows show one fixed label in the brand color; other rows show another label
            // in white at 45% alpha.
            TextComposable.text(
                if (item.selected) "\u5f53\u524d\u8bbe\u5907" else "\u70b9\u51fb\u8fde\u63a5", null,
                if (item.selected) AppShellDesign.brandDefault else ColorHelper.withAlpha(textColor, 0.45f),
                TextUnits.sp(12), null, 0L, null, 0L, 0, false, 0, 0, null, impl, 24576, 0, 262122
            )
            // Closes the column node, then the row node, then the replace group; any other order
            // would leave the composer's groups unbalanced.
            impl.end(true)
            impl.end(true)
            impl.end(false)
            return
        }
        // When execution is not needed, the composer skips past this item's stored group and keeps
        // its previous nodes.
        impl.skipToGroupEnd()
    }
}
