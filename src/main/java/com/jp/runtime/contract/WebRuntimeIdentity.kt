/*
 * Holds the Web runtime's ids and file paths, validates them on construction, and converts them to
 * and from a string extras map keyed by jp.* names. asExtras and from use the same keys, so an
 * identity passed through extras comes back equal.
 */
package com.jp.runtime.contract

data class WebRuntimeIdentity(
    val releaseSetId: String,
    val bundleVersion: String,
    val rootPath: String,
    val healthProofPath: String,
    val hostExternalFilesRootPath: String? = null,
    val runtimeUpdateStatusPath: String? = null,
) {
    init {
        require(RuntimeContractKt.isRuntimeIdentifier(releaseSetId))
        require(RuntimeContractKt.isRuntimeIdentifier(bundleVersion))
        require(rootPath.isNotBlank() && healthProofPath.isNotBlank())
        // The two optional paths are either both set or both absent; setting just one throws.
        require((hostExternalFilesRootPath == null) == (runtimeUpdateStatusPath == null))
        require(hostExternalFilesRootPath == null || hostExternalFilesRootPath.isNotBlank())
        require(runtimeUpdateStatusPath == null || runtimeUpdateStatusPath.isNotBlank())
    }

    fun asExtras(): Map<String, String> = buildMap {
        put("jp.releaseSetId", releaseSetId)
        put("jp.webRootPath", rootPath)
        put("jp.webBundleVersion", bundleVersion)
        put("jp.webHealthProofPath", healthProofPath)
        // Optional paths are only put when set, so from reads an absent key back as null.
        hostExternalFilesRootPath?.let { put("jp.hostExternalFilesRootPath", it) }
        runtimeUpdateStatusPath?.let { put("jp.runtimeUpdateStatusPath", it) }
    }

    companion object {
        /**
         * A missing required key, or a value that fails init, throws instead of returning null.
         */
        fun from(extras: Map<String, String>): WebRuntimeIdentity? {
            return WebRuntimeIdentity(
                releaseSetId = requireNotNull(extras["jp.releaseSetId"]),
                bundleVersion = requireNotNull(extras["jp.webBundleVersion"]),
                rootPath = requireNotNull(extras["jp.webRootPath"]),
                healthProofPath = requireNotNull(extras["jp.webHealthProofPath"]),
                hostExternalFilesRootPath = extras["jp.hostExternalFilesRootPath"],
                runtimeUpdateStatusPath = extras["jp.runtimeUpdateStatusPath"],
            )
        }
    }
}
