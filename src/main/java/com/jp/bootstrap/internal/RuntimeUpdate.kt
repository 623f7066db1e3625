package com.jp.bootstrap.internal

import android.content.Context
import android.os.Build
import android.util.Log
import com.jp.release.JvmAtomicFileSystem
import com.jp.release.ReleaseManifestParser
import com.jp.release.ReleaseSlotStore
import com.jp.release.ReleaseVerifier
import com.jp.release.SlotRef
import com.jp.release.TrustedReleaseRoot
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

private const val TAG = "JpRuntimeUpdate"
private const val STATUS_FILE_NAME = "jp-runtime-update-status.json"

/**
 * The host's runtime updater: fetches the newest release set from the update server, verifies it
 * against the trusted root, installs it into the inactive slot and activates it as pending. All of
 * its work, and the launch tasks of MainActivity, run one at a time on [executor].
 */
class RuntimeUpdate(
    val context: Context,
    val releaseSlots: ReleaseSlotStore,
    private val settings: ReleaseSettings,
) {
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "jp-runtime-update").apply { isDaemon = true }
    }
    val assignmentStore = AssignmentStore()
    private var scheduled: Future<*>? = null

    fun start() = scheduleRecovery(0L)

    fun checkForUpdate() {
        executor.execute(::update)
    }

    /** Runs the update again after [delayMs]; replaces a run scheduled earlier. */
    @Synchronized
    fun scheduleRecovery(delayMs: Long) {
        scheduled?.cancel(false)
        scheduled = executor.schedule(::update, delayMs, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun stopUpdater() {
        scheduled?.cancel(false)
        scheduled = null
    }

    private fun update() {
        val staging = File(context.cacheDir, "runtime-update")
        try {
            writeRuntimeStatus(context, "checking", "正在检查更新")
            val envelope = fetch("release-set.json").use(InputStream::readBytes)
            val signed = (ReleaseManifestParser.parse(envelope) ?: throw IOException("Release set is invalid")).signed
            val currentVersion = releaseSlots.state().highestAcceptedVersion
            if (signed.version <= currentVersion) {
                writeRuntimeStatus(context, "idle", "已是最新版本")
                return
            }
            writeRuntimeStatus(context, "downloading", "正在下载更新")
            staging.deleteRecursively()
            staging.mkdirs()
            signed.artifacts.forEach { artifact ->
                val target = File(staging, artifact.relativePath)
                // An artifact that an installed release already holds is copied, not downloaded.
                val installed = releaseSlots.reusableArtifact(artifact)
                (installed?.inputStream() ?: fetch(artifact.relativePath)).use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
            }
            writeRuntimeStatus(context, "verifying", "正在校验更新")
            val verified = ReleaseVerifier(settings.trustedRoot)
                .verify(envelope, staging, Instant.now(), Build.VERSION.SDK_INT, currentVersion)
                ?: throw SecurityException("Release set is refused")
            writeRuntimeStatus(context, "applying", "正在安装更新")
            val ref = releaseSlots.install(verified)
            val assignment = PendingAssignment(UUID.randomUUID(), ref.slot)
            assignmentStore.put(ref.releaseSetId, assignment)
            releaseSlots.activate(ref, assignment.assignmentId)
            writeRuntimeStatus(context, "ready", "更新已就绪，重启后生效")
        } catch (error: Exception) {
            Log.e(TAG, "Runtime update failed", error)
            writeRuntimeStatus(context, "failed", "更新失败")
        } finally {
            staging.deleteRecursively()
        }
    }

    private fun fetch(path: String): InputStream {
        val connection = URL(URL(settings.updateUrl), path).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw IOException("Update server answered ${connection.responseCode} for $path")
        }
        return connection.inputStream
    }
}

/** The assignment under which a release was activated as pending. */
data class PendingAssignment(val assignmentId: UUID, val slot: String)

/** Assignments of the releases this process activated, by release set id. */
class AssignmentStore {
    private val assignments = ConcurrentHashMap<String, PendingAssignment>()

    fun find(releaseSetId: String): PendingAssignment? = assignments[releaseSetId]

    internal fun put(releaseSetId: String, assignment: PendingAssignment) {
        assignments[releaseSetId] = assignment
    }
}

/**
 * Release settings shipped with the app (asset jp-release-settings.json): the update server, the
 * trusted root (EC public keys as Base64 X.509, threshold, minimum version) and the built-in
 * baseline release (a web bundle archive among the assets).
 */
data class ReleaseSettings(
    val updateUrl: String,
    val trustedRoot: TrustedReleaseRoot,
    val baselineReleaseSetId: String,
    val baselineVersion: Long,
    val baselineAsset: String,
) {
    companion object {
        @JvmStatic
        fun read(context: Context): ReleaseSettings {
            val json = JSONObject(context.assets.open("jp-release-settings.json").use { it.readBytes().decodeToString() })
            val keys = json.getJSONObject("trusted_keys")
            val keyFactory = KeyFactory.getInstance("EC")
            val baseline = json.getJSONObject("baseline")
            return ReleaseSettings(
                updateUrl = json.getString("update_url"),
                trustedRoot = TrustedReleaseRoot(
                    keys.keys().asSequence().associateWith {
                        keyFactory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(keys.getString(it))))
                    },
                    json.getInt("threshold"),
                    json.getLong("minimum_release_version"),
                ),
                baselineReleaseSetId = baseline.getString("release_set_id"),
                baselineVersion = baseline.getLong("version"),
                baselineAsset = baseline.getString("asset"),
            )
        }
    }
}

/**
 * Status of the launched release: "ready" while a newer release waits as pending for the next
 * launch, otherwise "idle".
 */
fun writeRuntimeStatus(context: Context, active: SlotRef?, pending: SlotRef?, releaseSetId: String) {
    val ready = pending != null && pending.releaseSetId != releaseSetId
    writeRuntimeStatus(
        context,
        if (ready) "ready" else "idle",
        if (ready) "更新已就绪，重启后生效" else "",
        JSONObject()
            .put("release_set_id", releaseSetId)
            .put("active_release_set_id", active?.releaseSetId)
            .put("pending_release_set_id", pending?.releaseSetId),
    )
}

/** Writes externalFilesDir/jp-runtime-update-status.json, which the runtime shell reads. */
internal fun writeRuntimeStatus(context: Context, phase: String, message: String, fields: JSONObject = JSONObject()) {
    val directory = context.getExternalFilesDir(null) ?: return
    fields.put("phase", phase).put("message", message).put("updated_at", System.currentTimeMillis())
    JvmAtomicFileSystem().writeAtomically(File(directory, STATUS_FILE_NAME), fields.toString().toByteArray())
}
