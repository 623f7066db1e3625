/*
 * Pairs a key id with one signature held as a Base64 string.
 */
package com.jp.release

data class ReleaseSignature(
    val keyId: String,
    val signatureBase64: String,
)
