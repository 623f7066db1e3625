/*
 * Holds a download's id, an integer stop reason and its start time in milliseconds.
 */
package com.jp.runtime.download

internal data class DownloadAdmission(val id: String, val stopReason: Int, val startTimeMs: Long)
