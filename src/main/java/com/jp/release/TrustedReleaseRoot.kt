/*
 * Trusted keys need a threshold between 1 and the key count (3 keys allow 1 to 3) and a positive
 * minimum version.
 */
package com.jp.release

import java.security.PublicKey

data class TrustedReleaseRoot(
    val keys: Map<String, PublicKey>,
    val threshold: Int,
    val minimumReleaseVersion: Long = 1L,
) {
    init {
        require(keys.isNotEmpty())
        require(threshold in 1..keys.size)
        require(minimumReleaseVersion > 0L)
    }
}
