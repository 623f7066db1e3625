/*
 * Describes one release artifact by name, relative path, byte length and SHA-256 string.
 */
package com.jp.release

data class ReleaseArtifact(
    val name: String,
    val relativePath: String,
    val length: Long,
    val sha256: String,
)
