package com.jp.runtime.shell.internal

import androidx.compose.runtime.Updater

/** Writes values into the layout node being emitted, as the inlined Layout body does. */
object NodeUpdater {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun set(composer: ComposerImpl, block: Function2<*, *, *>, value: Any?) {
        val updater = Updater<Any>(composer.composer)
        if (value is Int) {
            // An int is written only when it differs from the one remembered for this node.
            updater.set(value, block as Any.(Int) -> Unit)
        } else {
            updater.set(unwrap(value), block as Any.(Any?) -> Unit)
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun initialize(composer: ComposerImpl, block: Function1<*, *>) = Updater<Any>(composer.composer).init(block as Any.() -> Unit)

    @JvmStatic
    fun stringResource(id: Int, composer: ComposerImpl): String = PainterResources.string(id, composer.composer)

    private fun unwrap(value: Any?): Any? = when (value) {
        is LayoutPolicy -> value.policy
        is LocalValues -> value.map
        is CompositionLocalMap -> value.map
        is ComposeModifier -> value.modifier
        else -> value
    }
}

/** Node writes and resources under the names the splash status code uses. */
object ComposeSupport {
    @JvmStatic
    fun set(composer: ComposerImpl, block: Function2<*, *, *>, value: Any?) = NodeUpdater.set(composer, block, value)

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun apply(composer: ComposerImpl, block: Function1<*, *>) = Updater<Any>(composer.composer).reconcile(block as Any.() -> Unit)

    @JvmStatic
    fun stringResource(id: Int, composer: ComposerImpl): String = NodeUpdater.stringResource(id, composer)
}
