/*
 * Records a failed release set; construction throws unless the id, the positive version and the
 * lowercase failure code fit their patterns.
 */
package com.jp.release

data class QuarantinedRelease(
    val releaseSetId: String,
    val version: Long,
    val failureCode: String,
) {
    init {
        require(releaseSetId.matches(Regex("[A-Za-z0-9._-]{1,128}")))
        require(version > 0)
        require(failureCode.matches(Regex("[a-z0-9._-]{1,64}")))
    }
}
