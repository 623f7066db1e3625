package com.jp.bootstrap.internal

import android.content.Context
import android.os.Build
import com.jp.release.ReleaseSlotStore
import com.jp.release.ReleaseVerifier
import com.jp.release.WebBundleArchive
import java.io.File
import java.time.Instant

/**
 * The release to launch: its slot ("builtin" for the baseline shipped with the app), release set,
 * web bundle version ([maturityId]), release version, runtime protocol, extracted web root
 * ([workerFile]) and health proof file ([coreApiFile]).
 */
data class VerifiedRuntimeBundle(
    val slotId: String,
    val releaseSetId: String,
    val maturityId: String,
    val bundleVersion: String,
    val pluginVersion: String,
    val workerFile: File,
    val coreApiFile: File,
)

/**
 * Picks the active release, or the built-in baseline when none is active (or the baseline is newer),
 * verifies it again and extracts its web bundle read-only. Throws when the release is invalid.
 */
class RuntimeBundleResolver(
    private val context: Context,
    private val slots: ReleaseSlotStore,
) {
    fun resolve(): VerifiedRuntimeBundle {
        val settings = ReleaseSettings.read(context)
        slots.adoptBuiltinBaseline(settings.baselineReleaseSetId, settings.baselineVersion)
        val active = slots.state().active
        val webRoots = File(context.filesDir, "runtime-web")
        if (active == null) {
            val archive = File(webRoots, "${settings.baselineReleaseSetId}.zip")
            archive.parentFile?.mkdirs()
            context.assets.open(settings.baselineAsset).use { input -> archive.outputStream().use { input.copyTo(it) } }
            return bundle("builtin", settings.baselineReleaseSetId, settings.baselineVersion, 1, archive, webRoots)
        }
        val releaseRoot = File(slots.root, "slots/${active.slot}/${active.releaseSetId}")
        val verified = ReleaseVerifier(settings.trustedRoot).verify(
            File(releaseRoot, "release-set.json").readBytes(),
            releaseRoot,
            Instant.now(),
            Build.VERSION.SDK_INT,
            active.version - 1,
        ) ?: throw SecurityException("Installed release is refused: ${active.releaseSetId}")
        val signed = verified.parsed.signed
        val webBundle = signed.artifacts.first { it.name == WebBundleArchive.ARTIFACT_NAME }
        return bundle(
            active.slot,
            active.releaseSetId,
            active.version,
            signed.runtimeProtocol,
            File(releaseRoot, webBundle.relativePath),
            webRoots,
        )
    }

    private fun bundle(
        slotId: String,
        releaseSetId: String,
        version: Long,
        protocol: Int,
        archive: File,
        webRoots: File,
    ): VerifiedRuntimeBundle {
        val webRoot = File(webRoots, releaseSetId)
        val metadata = WebBundleArchive.INSTANCE.extractReadOnly(archive, webRoot)
        return VerifiedRuntimeBundle(
            slotId,
            releaseSetId,
            metadata.bundleVersion,
            version.toString(),
            protocol.toString(),
            webRoot,
            File(webRoots, "health-proof"),
        )
    }
}
