package com.jp.bootstrap.internal

/** Failed checks of the download scheduler: throw with their codes. */
object AppLog {
    fun reportFailure(code: String): Nothing = throw IllegalStateException(code)

    fun reportInvalid(code: String): Nothing = throw IllegalArgumentException(code)
}
