/*
 * Immutable line entry whose available flag defaults to true unless passed false.
 */
package com.jp.runtime.shell

data class ChromeLineItem(
    val key: String,
    val name: String,
    val available: Boolean = true
)
