/*
 * A single shared instance; its Nothing? result fits wherever a nullable per-item value is
 * expected.
 */
package com.jp.runtime.shell

/** 选集条目的默认函数，始终返回 null。 */
object EpisodeSheetNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
