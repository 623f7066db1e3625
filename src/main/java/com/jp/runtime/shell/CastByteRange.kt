/*
 * Describes an inclusive byte span and derives its length.
 */
package com.jp.runtime.shell

data class CastByteRange(
    val start: Long,
    val endInclusive: Long
) {
    /**
     * Both ends count, so 0..99 gives 100 and equal ends give 1.
     */
    val length: Long
        get() = endInclusive - start + 1L
}
