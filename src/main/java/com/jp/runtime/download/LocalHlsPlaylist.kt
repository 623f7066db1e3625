/*
 * Describes a local HLS playlist: an optional key file name and ordered segments.
 */
package com.jp.runtime.download

internal data class LocalHlsPlaylist(
    val keyFileName: String?,
    val segments: List<LocalHlsSegment>,
    val wholeSegmentCipher: Boolean = true,
)
