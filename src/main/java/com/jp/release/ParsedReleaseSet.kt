/*
 * Bundles a parsed signed release set with its signatures and its raw canonical and envelope
 * bytes.
 */
package com.jp.release

data class ParsedReleaseSet(
    val signed: SignedReleaseSet,
    val signatures: List<ReleaseSignature>,
    val canonicalSigned: ByteArray,
    val envelopeBytes: ByteArray,
)
