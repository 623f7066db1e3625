/*
 * Private record of a sample's bytes and flags, marked as video or not.
 */
package com.jp.runtime.download

private data class FragmentSample(val video: Boolean, val bytes: ByteArray, val flags: Int)
