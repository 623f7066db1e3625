/*
 * Pairs a parsed release set with a File root for its artifacts.
 */
package com.jp.release

import java.io.File

data class VerifiedReleaseSet(
    val parsed: ParsedReleaseSet,
    val artifactRoot: File,
)
