/*
 * Describes one stored HLS segment: a file name, an optional iv and a durationUs.
 */
package com.jp.runtime.download

internal data class LocalHlsSegment(
    val fileName: String,
    val iv: ByteArray?,
    val durationUs: Long = 0L,
)
