package com.jp.runtime.shell

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull

/** The first Compose root at or under the view. */
internal fun composeRoot(view: View): ViewRootForTest? = when (view) {
    is ViewRootForTest -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
    else -> null
}

/** The semantics nodes of the Compose root under the view, merged. */
internal fun semanticsNodes(view: View): List<SemanticsNode> = composeRoot(view)!!.semanticsOwner.getAllSemanticsNodes(true)

/** What a node shows: its texts and content descriptions. */
internal fun SemanticsNode.label(): String =
    (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")
