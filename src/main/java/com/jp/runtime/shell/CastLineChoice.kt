/*
 * Holds one selectable Cast line: key, display name, availability and exclusion flags.
 */
package com.jp.runtime.shell

data class CastLineChoice(
    val key: String,
    val name: String,
    val available: Boolean = true,
    val excluded: Boolean = false,
) {
}
