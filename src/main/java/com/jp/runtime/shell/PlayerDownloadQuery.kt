/*
 * Content id plus a limit, the two inputs of a download query.
 */
package com.jp.runtime.shell

data class PlayerDownloadQuery(
    val contentId: String,
    val limit: Int
)
