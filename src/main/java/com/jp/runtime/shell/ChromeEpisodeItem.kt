/*
 * Immutable episode entry whose downloadContentId defaults to null when omitted.
 */
package com.jp.runtime.shell

data class ChromeEpisodeItem(
    val key: String,
    val index: Int,
    val name: String,
    val downloadContentId: String? = null
)
