/*
 * Keeps two on-disk install slots, "a" and "b", under root, plus one JSON state record that tracks
 * the active, previous and pending releases, a core-failure counter, the highest accepted version
 * and a quarantine list. install copies a verified release into a staging directory in the
 * inactive slot, makes the files read-only, checks them again and commits them. activate then
 * marks the release as both active and pending. After that, confirmHealthy clears pending, while
 * recordCoreFailure counts failures and may roll back to previous and quarantine the release. Each
 * state change rewrites the whole record through writeState and then calls pruneUnusedReleases,
 * and all public methods are @Synchronized on the instance.
 */
package com.jp.release

import com.jp.bootstrap.internal.JsonArray
import com.jp.bootstrap.internal.JsonObject
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * The fileSystem default can be replaced, and it decides how the state file is written and how a
 * staged directory is committed.
 */
class ReleaseSlotStore(
    val root: File,
    private val fileSystem: AtomicFileSystem = JvmAtomicFileSystem(),
) {
    /**
     * The state record lives in one file; when it is absent, state() reports emptyState instead of
     * failing.
     */
    private val stateFile = File(root, "state.json")

    init {
        // Only the slots parent is created here; a per-slot directory appears on the first install
        // into it, and pruning tolerates a missing one.
        File(root, "slots").mkdirs()
    }

    @Synchronized
    fun state(): SlotState =
        if (stateFile.isFile) decodeState(stateFile.readText()) else emptyState()

    @Synchronized
    fun install(verified: VerifiedReleaseSet): SlotRef {
        val current = state().active
        // Install into the slot that is not currently active.
        val slot = if (current?.slot == "a") "b" else "a"
        val signed = verified.parsed.signed
        val destination = File(root, "slots/$slot/${signed.releaseSetId}")
        // Installing the same releaseSetId into the same slot twice is rejected rather than
        // overwritten.
        if (destination.exists()) {
            throw IllegalArgumentException("Release is already installed")
        }
        destination.parentFile.mkdirs()
        // The dot prefix marks this as staging, which pruneUnusedReleases always deletes, and the
        // random UUID keeps separate attempts from colliding.
        val staging = File(destination.parentFile, ".installing-${signed.releaseSetId}-${UUID.randomUUID()}")
        staging.mkdirs()
        try {
            signed.artifacts.forEach { artifact ->
                copyAndSync(
                    File(verified.artifactRoot, artifact.relativePath),
                    File(staging, artifact.relativePath),
                )
            }
            // The signed envelope is stored beside the artifacts as release-set.json, which
            // reusableArtifact later parses.
            copyBytesAndSync(
                verified.parsed.envelopeBytes,
                File(staging, "release-set.json"),
            )
            // Files are made read-only only after every write into staging has finished.
            signed.artifacts.forEach { artifact ->
                require(File(staging, artifact.relativePath).setWritable(false, false)) {
                    "Unable to make artifact read-only: ${artifact.name}"
                }
            }
            require(File(staging, "release-set.json").setWritable(false, false)) {
                "Unable to make release manifest read-only"
            }
            // The staged copies are checked again, so a bad copy is caught before the commit.
            ArtifactIntegrity.verify(signed.artifacts, staging)
            fileSystem.commitDirectory(staging, destination)
        } finally {
            // On any failure before or during the commit, the partial staging directory is
            // removed; it is deleted here only if it still exists after the commit.
            if (staging.exists()) staging.deleteRecursively()
        }
        // The returned ref is installed but not yet active, and it must be passed to activate.
        return SlotRef(slot, signed.releaseSetId, signed.version)
    }

    @Synchronized
    fun activate(ref: SlotRef, assignmentId: UUID? = null) {
        require(File(root, "slots/${ref.slot}/${ref.releaseSetId}").isDirectory) {
            "Candidate is not installed"
        }
        val existing = state()
        // The version must be strictly higher: with highestAcceptedVersion 7, a ref at version 7
        // is rejected and one at version 8 is accepted.
        require(ref.version > existing.highestAcceptedVersion) { "Activation rollback detected" }
        // A match on either id or version blocks activation, so a different set that reuses a
        // quarantined version is also refused.
        require(existing.quarantined.none {
            it.releaseSetId == ref.releaseSetId || it.version == ref.version
        }) { "Quarantined release cannot be activated" }
        // The new release becomes both active and pending until it is confirmed, and the old
        // active release is kept as previous for rollback.
        val next = existing.copy(
            active = ref,
            previous = existing.active,
            pending = ref,
            consecutiveCoreFailures = 0,
            lastCoreFailureCode = null,
            highestAcceptedVersion = ref.version,
            pendingAssignmentId = assignmentId,
        )
        writeState(next)
        // Pruning runs after the write, so only releases the saved state still references are
        // kept.
        pruneUnusedReleases(next)
    }

    @Synchronized
    fun confirmHealthy() {
        val current = state()
        // A confirmation is accepted only while the pending release is also the active one;
        // previous is left in place.
        require(current.pending != null && current.pending == current.active) {
            "No pending release to confirm"
        }
        val next = current.copy(
            pending = null,
            consecutiveCoreFailures = 0,
            lastCoreFailureCode = null,
            pendingAssignmentId = null,
        )
        writeState(next)
        pruneUnusedReleases(next)
    }

    @Synchronized
    fun adoptBuiltinBaseline(releaseSetId: String, version: Long): SlotRef? {
        require(releaseSetId.matches(Regex("[A-Za-z0-9._-]{1,128}")))
        require(version > 0)
        val current = state()
        // The method returns null with no slot change when nothing is active, when the active
        // version is above the builtin, or when the versions are equal with the same id. Example:
        // if active is v5 X, builtin v5 X returns null, while builtin v5 Y or v6 goes on.
        if (
            current.active == null ||
            current.active.version >= version &&
            (current.active.version != version || current.active.releaseSetId == releaseSetId)
        ) {
            // With nothing active, only the version floor rises, so activate later refuses
            // downloads at or below the builtin version.
            if (current.active == null && current.highestAcceptedVersion < version) {
                writeState(current.copy(highestAcceptedVersion = version))
            }
            return null
        }
        val superseded = current.pending
        // A pending release is quarantined as superseded_by_host, and any older entry with the
        // same id is replaced, leaving one entry per id.
        val quarantine = if (superseded == null) {
            current.quarantined
        } else {
            current.quarantined.filterNot { it.releaseSetId == superseded.releaseSetId } +
                QuarantinedRelease(
                    releaseSetId = superseded.releaseSetId,
                    version = superseded.version,
                    failureCode = "superseded_by_host",
                )
        }
        // Active and previous are cleared, so the keep set is empty and pruning deletes every
        // installed release.
        val next = current.copy(
            active = null,
            previous = null,
            pending = null,
            consecutiveCoreFailures = 0,
            lastCoreFailureCode = null,
            highestAcceptedVersion = maxOf(current.highestAcceptedVersion, version),
            quarantined = quarantine,
            pendingAssignmentId = null,
        )
        writeState(next)
        pruneUnusedReleases(next)
        // The result is the superseded pending ref, or null if nothing was pending.
        return superseded
    }

    @Synchronized
    fun recordCoreFailure(
        releaseSetId: String,
        failureCode: String,
        immediate: Boolean = false,
        consecutiveThreshold: Int = 2,
    ): CoreFailureDecision {
        require(failureCode.matches(Regex("[a-z0-9._-]{1,64}")))
        require(consecutiveThreshold > 0)
        val current = state()
        val pending = current.pending
        // Failures are counted only for the release that is currently pending.
        if (pending == null || pending.releaseSetId != releaseSetId) {
            return CoreFailureDecision.IGNORED
        }
        // The count grows only while the same code repeats. With the threshold at 2, "crash" then
        // "crash" rolls back, while "crash" then "oom" records 1 each time.
        val nextCount = if (current.lastCoreFailureCode == failureCode) {
            current.consecutiveCoreFailures + 1
        } else {
            1
        }
        // An immediate failure skips the count and goes straight to rollback.
        if (!immediate && nextCount < consecutiveThreshold) {
            writeState(current.copy(
                consecutiveCoreFailures = nextCount,
                lastCoreFailureCode = failureCode,
            ))
            return CoreFailureDecision.RECORDED
        }
        val quarantine = current.quarantined
            .filterNot { it.releaseSetId == pending.releaseSetId }
            .plus(
                QuarantinedRelease(
                    releaseSetId = pending.releaseSetId,
                    version = pending.version,
                    failureCode = failureCode,
                ),
            )
        // previous becomes active, or null if there was none, and highestAcceptedVersion stays
        // unchanged even though the restored version is lower.
        val next = current.copy(
            active = current.previous,
            previous = null,
            pending = null,
            consecutiveCoreFailures = 0,
            lastCoreFailureCode = null,
            quarantined = quarantine,
            pendingAssignmentId = null,
        )
        writeState(next)
        pruneUnusedReleases(next)
        return CoreFailureDecision.ROLLED_BACK
    }

    @Synchronized
    fun reusableArtifact(reference: ReleaseArtifact): File? =
        listOfNotNull(state().active, state().previous).firstNotNullOfOrNull { slot ->
            val root = File(root, "slots/${slot.slot}/${slot.releaseSetId}").canonicalFile
            runCatching {
                val manifest = ReleaseManifestParser.parse(
                    File(root, "release-set.json").readBytes(),
                )
                val artifact = manifest.signed.artifacts.firstOrNull { candidate ->
                    candidate.length == reference.length &&
                        candidate.sha256 == reference.sha256
                } ?: return@firstNotNullOfOrNull null
                ArtifactIntegrity.verify(listOf(artifact), root)
                File(root, artifact.relativePath).canonicalFile
            }.getOrNull()
        }

    private fun emptyState(): SlotState = SlotState(
        active = null,
        previous = null,
        pending = null,
        consecutiveCoreFailures = 0,
        lastCoreFailureCode = null,
        highestAcceptedVersion = 0L,
        quarantined = emptyList(),
    )

    private fun writeState(state: SlotState) {
        // The whole state is rewritten each time and is never patched in place.
        fileSystem.writeAtomically(
            stateFile,
            encodeState(state).toByteArray(StandardCharsets.UTF_8),
        )
    }

    // Removes leftover staging directories and releases no longer referenced by the state.
    private fun pruneUnusedReleases(state: SlotState) {
        // Directories are kept by releaseSetId regardless of slot, so a kept id survives in either
        // slot.
        val keep = listOfNotNull(state.active, state.previous, state.pending)
            .mapTo(mutableSetOf()) { it.releaseSetId }
        listOf("a", "b").forEach { slot ->
            File(root, "slots/$slot")
                .listFiles()
                ?.filter(File::isDirectory)
                ?.filter {
                    // Dot-prefixed staging leftovers are deleted even if their id is kept.
                    it.name.startsWith(".") || it.name !in keep
                }
                ?.forEach {
                    // Write permission is restored first because install left the files read-only.
                    makeWritableRecursively(it)
                    it.deleteRecursively()
                }
        }
    }

    private fun encodeState(state: SlotState): String =
        JsonObject().apply {
            // The schema number is written but decodeState never reads it.
            put("schema", 3)
            put("active", state.active?.toJson() ?: JsonObject.NULL)
            put("previous", state.previous?.toJson() ?: JsonObject.NULL)
            put("pending", state.pending?.toJson() ?: JsonObject.NULL)
            put("pendingAssignmentId", state.pendingAssignmentId?.toString() ?: JsonObject.NULL)
            put("consecutiveCoreFailures", state.consecutiveCoreFailures)
            put("lastCoreFailureCode", state.lastCoreFailureCode ?: JsonObject.NULL)
            put("highestAcceptedVersion", state.highestAcceptedVersion)
            put("quarantined", JsonArray().apply {
                state.quarantined.forEach { put(it.toJson()) }
            })
        }.toString()

    private fun decodeState(json: String): SlotState {
        val document = JsonObject(json)
        val pending = document.optObject("pending")?.toSlotRef()
        val consecutiveCoreFailures =
            if (document.valueMap.containsKey("consecutiveCoreFailures")) {
                document.getInt("consecutiveCoreFailures")
            } else {
                0
            }
        return SlotState(
            active = document.optObject("active")?.toSlotRef(),
            previous = document.optObject("previous")?.toSlotRef(),
            pending = pending,
            consecutiveCoreFailures = consecutiveCoreFailures,
            lastCoreFailureCode = if (consecutiveCoreFailures > 0) {
                document.getString("lastCoreFailureCode")
            } else {
                null
            },
            highestAcceptedVersion = document.getLong("highestAcceptedVersion"),
            quarantined = document.optArray("quarantined")
                ?.let { array ->
                    (0 until array.values.size).map {
                        array.getObject(it).toQuarantinedRelease()
                    }
                }
                .orEmpty(),
            pendingAssignmentId = document.optString("pendingAssignmentId", "").takeIf {
                !it.isBlank() && it != "null"
            }?.let(UUID::fromString),
        )
    }

    private fun copyAndSync(source: File, destination: File) {
        destination.parentFile.mkdirs()
        source.inputStream().use { input ->
            destination.outputStream().use { output ->
                input.copyTo(output)
                // The sync pushes the copied bytes to storage before the staging directory is
                // committed.
                output.fd.sync()
            }
        }
    }

    private fun copyBytesAndSync(bytes: ByteArray, destination: File) {
        destination.parentFile.mkdirs()
        destination.outputStream().use { output ->
            output.write(bytes)
            output.fd.sync()
        }
    }

    private fun makeWritableRecursively(target: File) {
        // Children come before their parents, and a failure to change permissions is ignored.
        target.walkBottomUp().forEach { file ->
            runCatching { file.setWritable(true, false) }
        }
    }

    private fun SlotRef.toJson() = JsonObject().apply {
        put("slot", slot)
        put("releaseSetId", releaseSetId)
        put("version", version)
    }

    private fun QuarantinedRelease.toJson() = JsonObject().apply {
        put("releaseSetId", releaseSetId)
        put("version", version)
        put("failureCode", failureCode)
    }

    private fun JsonObject.toSlotRef() = SlotRef(
        slot = getString("slot"),
        releaseSetId = getString("releaseSetId"),
        version = getLong("version"),
    )

    private fun JsonObject.toQuarantinedRelease() = QuarantinedRelease(
        releaseSetId = getString("releaseSetId"),
        version = getLong("version"),
        failureCode = getString("failureCode"),
    )
}
