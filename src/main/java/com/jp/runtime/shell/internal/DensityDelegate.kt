package com.jp.runtime.shell.internal

// Delegates every density conversion; callers of awaitDensity() suspend until cancelPending() releases them
class DensityDelegate(
    private val delegate: f50,
) : f50 by delegate {

    private val pending = kj1<Unit?>()

    fun cancelPending() {
        // null is a valid argument here because the element type is Unit?.
        if (pending.c()) pending.e(null)
    }

    suspend fun awaitDensity() {
        pending.d()
    }
}
