/*
 * Holds a release set's id, version, expiry, minimum host API, runtime protocol and artifact list.
 */
package com.jp.release

import java.time.Instant

data class SignedReleaseSet(
    val releaseSetId: String,
    val version: Long,
    val expiresAt: Instant,
    val minHostApi: Int,
    val runtimeProtocol: Int,
    val artifacts: List<ReleaseArtifact>,
)
