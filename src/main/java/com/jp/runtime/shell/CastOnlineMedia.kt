/*
 * Value record pairing a media URL with optional MIME type, line key, retry URL and episode index.
 */
package com.jp.runtime.shell

data class CastOnlineMedia(
    val url: String,
    val mime: String?,
    val lineKey: String?,
    val retryUrl: String? = null,
    val episodeIndex: Int? = null,
    val headers: Map<String, String> = emptyMap()
)
