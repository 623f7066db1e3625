package com.jp.bootstrap.internal

/** A rejected download request field: throws with its code. */
object ErrorReporter {
    fun report(code: String): Nothing = throw IllegalArgumentException(code)
}
