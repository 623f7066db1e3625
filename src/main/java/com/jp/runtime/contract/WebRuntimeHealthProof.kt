/*
 * Stores and checks a small binary record that ties a runtime set id and bundle version to a
 * HEALTHY or CORE_FAILURE status. Both public writers go through writeSignalAtomically, which
 * writes a synced temp file beside the target and then moves it over the target. read parses the
 * same field order back and returns null on any mismatch or parse error, and matches narrows that
 * result to a healthy check.
 */
package com.jp.runtime.contract

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.io.path.deleteIfExists

object WebRuntimeHealthProof {
    /**
     * The current format adds status and failure code after the two ids; LEGACY_MAGIC files stop
     * after the ids and are read as healthy.
     */
    private const val MAGIC = "jp-web-health-v2"
    private const val LEGACY_MAGIC = "jp-web-health-v1"

    enum class Status {
        HEALTHY,
        CORE_FAILURE
    }

    data class Signal(val status: Status, val failureCode: String? = null)

    fun writeAtomically(
        proofFile: File,
        runtimeSetId: String,
        bundleVersion: String,
    ) {
        writeSignalAtomically(
            proofFile = proofFile,
            runtimeSetId = runtimeSetId,
            bundleVersion = bundleVersion,
            signal = Signal(Status.HEALTHY),
        )
    }

    fun writeFailureAtomically(
        proofFile: File,
        runtimeSetId: String,
        bundleVersion: String,
        failureCode: String,
    ) {
        // A failure record must carry a code that RuntimeContractKt.isFailureCode accepts, which
        // is the same check read applies on load.
        require(RuntimeContractKt.isFailureCode(failureCode))
        writeSignalAtomically(
            proofFile = proofFile,
            runtimeSetId = runtimeSetId,
            bundleVersion = bundleVersion,
            signal = Signal(status = Status.CORE_FAILURE, failureCode = failureCode),
        )
    }

    private fun writeSignalAtomically(
        proofFile: File,
        runtimeSetId: String,
        bundleVersion: String,
        signal: Signal,
    ) {
        require(RuntimeContractKt.isRuntimeIdentifier(runtimeSetId))
        require(RuntimeContractKt.isRuntimeIdentifier(bundleVersion))
        // The temp file goes in the target's canonical parent directory; a path with no parent
        // fails requireNotNull.
        val directory = requireNotNull(proofFile.canonicalFile.parentFile)
        if (!directory.isDirectory) {
            require(directory.mkdirs()) { "Unable to create Web health directory" }
        }
        val temporary = File(directory, ".${proofFile.name}.${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temporary).use { fileOutput ->
                DataOutputStream(fileOutput).use { output ->
                    output.writeUTF(MAGIC)
                    output.writeUTF(runtimeSetId)
                    output.writeUTF(bundleVersion)
                    output.writeUTF(signal.status.name)
                    // Healthy signals store an empty string here, which read turns back into a
                    // null code.
                    output.writeUTF(signal.failureCode.orEmpty())
                    output.flush()
                    // Syncing the descriptor before the move ensures the renamed file already
                    // holds all five fields on disk.
                    fileOutput.fd.sync()
                }
            }
            // Falls back to a plain replacing move if the atomic move fails.
            runCatching {
                Files.move(
                    temporary.toPath(),
                    proofFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }.getOrElse {
                Files.move(
                    temporary.toPath(),
                    proofFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move the temp path is gone, so this only removes leftovers from a
            // failed write or move.
            temporary.toPath().deleteIfExists()
        }
    }

    fun matches(
        proofFile: File,
        runtimeSetId: String,
        bundleVersion: String,
    ): Boolean = read(proofFile, runtimeSetId, bundleVersion)?.status == Status.HEALTHY

    fun clear(proofFile: File) {
        if (proofFile.exists()) {
            require(proofFile.delete()) { "Unable to clear stale Web health proof" }
        }
    }

    fun read(
        proofFile: File,
        runtimeSetId: String,
        bundleVersion: String,
    ): Signal? = runCatching {
        val size = proofFile.length()
        // A missing or empty file (length 0), or one over 1024 bytes, is rejected before parsing,
        // and runCatching turns that into null.
        require(proofFile.isFile && size in 1..1024)
        DataInputStream(FileInputStream(proofFile)).use { input ->
            val magic = input.readUTF()
            val persistedRuntime = input.readUTF()
            val persistedBundle = input.readUTF()
            require(persistedRuntime == runtimeSetId)
            require(persistedBundle == bundleVersion)
            val signal = when (magic) {
                LEGACY_MAGIC -> Signal(Status.HEALTHY)
                MAGIC -> {
                    val status = Status.valueOf(input.readUTF())
                    val failureCode = input.readUTF().takeIf(String::isNotEmpty)
                    // Status and code must agree: HEALTHY with no code, CORE_FAILURE with one. For
                    // example, HEALTHY plus a stored code yields null.
                    require((status == Status.HEALTHY) == (failureCode == null))
                    failureCode?.let { require(RuntimeContractKt.isFailureCode(it)) }
                    Signal(status = status, failureCode = failureCode)
                }
                else -> throw IllegalArgumentException("Failed requirement.")
            }
            // Any byte after the last expected field makes the whole record invalid.
            require(input.read() == -1)
            signal
        }
    }.getOrNull()
}
