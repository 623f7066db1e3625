/*
 * Points slot "a" or "b" at a release set id and positive version, and construction throws on
 * anything else.
 */
package com.jp.release

data class SlotRef(
    val slot: String,
    val releaseSetId: String,
    val version: Long,
) {
    init {
        require(slot == "a" || slot == "b")
        require(releaseSetId.matches(Regex("[A-Za-z0-9._-]{1,128}")))
        require(version > 0L)
    }
}
