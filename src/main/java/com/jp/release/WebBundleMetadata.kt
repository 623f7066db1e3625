/*
 * Holds a web bundle's version, bridge protocol, entry and file list, compared by value.
 */
package com.jp.release

data class WebBundleMetadata(
    val bundleVersion: String,
    val bridgeProtocol: String,
    val entry: String,
    val files: List<WebBundleFile>
)
