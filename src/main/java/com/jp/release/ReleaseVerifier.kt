/*
 * Checks a signed release-set manifest and its artifact directory before install. Parsing
 * failures, expired metadata, an incompatible host API or runtime protocol, a version below the
 * trusted root floor, and a version not above the current one each return null, and the other
 * checks log an error as well. Next, a threshold of distinct trusted keys must have signed, or a
 * SecurityException is thrown; only then are the artifacts checked. The result carries the parsed
 * set and the canonical artifact root for ReleaseSlotStore.install.
 */
package com.jp.release

import com.jp.bootstrap.internal.ErrorLogger
import java.io.File
import java.security.Signature
import java.time.Instant
import java.util.Base64

class ReleaseVerifier(
    private val trustedRoot: TrustedReleaseRoot,
) {
    fun verify(
        releaseSetBytes: ByteArray,
        artifactRoot: File,
        now: Instant,
        hostApi: Int,
        currentVersion: Long,
        runtimeProtocol: Int = 1,
    ): VerifiedReleaseSet? {
        val parsed = ReleaseManifestParser.parse(releaseSetBytes) ?: return null
        val signed = parsed.signed
        // An expiry time exactly equal to now counts as expired.
        if (!signed.expiresAt.isAfter(now)) {
            ErrorLogger.error("Release metadata is expired")
            return null
        }
        // Example: a release with minHostApi 30 is rejected on a host with API 29.
        if (signed.minHostApi > hostApi) {
            ErrorLogger.error("Host API is incompatible")
            return null
        }
        // The release must support at least the protocol that the caller asks for.
        if (signed.runtimeProtocol < runtimeProtocol) {
            ErrorLogger.error("Runtime launch protocol is incompatible")
            return null
        }
        if (signed.version < trustedRoot.minimumReleaseVersion) {
            ErrorLogger.error("Release is below root floor")
            return null
        }
        // A release equal to the current version is rejected as well as a lower one.
        if (signed.version <= currentVersion) {
            ErrorLogger.error("Release rollback detected")
            return null
        }
        verifyThreshold(parsed)
        ArtifactIntegrity.verify(signed.artifacts, artifactRoot)
        return VerifiedReleaseSet(parsed, artifactRoot.canonicalFile)
    }

    private fun verifyThreshold(parsed: ParsedReleaseSet) {
        val validKeyIds = linkedSetOf<String>()
        parsed.signatures.forEach { candidate ->
            if (candidate.keyId in validKeyIds) return@forEach
            // Signatures from keys that the root does not know are skipped.
            val key = trustedRoot.keys[candidate.keyId] ?: return@forEach
            val signature = runCatching {
                Base64.getDecoder().decode(candidate.signatureBase64)
            }.getOrNull() ?: return@forEach
            // Any exception during verification counts as an invalid signature.
            val verified = runCatching {
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key)
                    update(parsed.canonicalSigned)
                    verify(signature)
                }
            }.getOrDefault(false)
            if (verified) validKeyIds += candidate.keyId
        }
        // Example: with a threshold of 2 and one valid key, the check fails.
        if (validKeyIds.size < trustedRoot.threshold) {
            ErrorLogger.error("Release signature threshold not met")
            throw SecurityException("Release signature threshold not met")
        }
    }
}
