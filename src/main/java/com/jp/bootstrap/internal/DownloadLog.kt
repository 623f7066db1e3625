package com.jp.bootstrap.internal

/** A failed check of the download stack: throws with its code. */
object DownloadLog {
    fun warn(code: String): Nothing = throw IllegalStateException(code)
}
