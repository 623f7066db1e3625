/*
 * Holds one extracted sample's track type, timestamp, flags, bytes and MIME until written.
 */
package com.jp.runtime.download

internal data class QueuedSample(val type: Int, val timeUs: Long, val flags: Int, val bytes: ByteArray, val mime: String)
