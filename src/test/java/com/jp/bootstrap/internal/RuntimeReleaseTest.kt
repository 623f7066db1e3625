/*
 * Tests the runtime release flow against local update servers. An update check downloads, verifies
 * and installs a signed release set into an inactive slot as pending, while tampered or expired
 * sets leave nothing behind. The bundle resolver first adopts the baseline and then serves the
 * active release, a healthy launch confirms a pending release, and repeated core failures roll
 * back to the previous one. All tests share one slot store under the app's files, and every server
 * a test starts is closed after it.
 */
package com.jp.bootstrap.internal

import android.app.Application
import android.os.Looper
import com.jp.release.CoreFailureDecision
import com.jp.release.ReleaseSlotStore
import com.jp.release.SlotRef
import com.jp.runtime.contract.WebRuntimeHealthProof
import com.jp.runtime.contract.WebRuntimeIdentity
import com.jp.stubs.ReleaseSetBuilder
import com.jp.stubs.UpdateServer
import java.io.File
import java.io.IOException
import java.util.function.Consumer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RuntimeReleaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val slots = ReleaseSlotStore(File(app.filesDir, "runtime-releases"))
    private val bundleFolder = File("stubs/web-bundle")
    private val servers = mutableListOf<UpdateServer>()

    @After
    fun closeServers() = servers.forEach(UpdateServer::close)

    /**
     * Port 0 lets the server pick a free port; each server is recorded so closeServers can close
     * it.
     */
    private fun serve(release: ReleaseSetBuilder) = UpdateServer(0, release).also { servers += it }

    private fun serve(id: String, version: Long) = serve(UpdateServer.release(bundleFolder, id, version))

    /** The update check as RuntimeUpdateReceiver asks for it, against the given server; waits for its end. */
    private fun check(server: UpdateServer): RuntimeUpdate {
        // Reads the bundled release settings and replaces only the update URL with this server's.
        val runtime = RuntimeUpdate(app, slots, ReleaseSettings.read(app).copy(updateUrl = server.url()))
        runtime.checkForUpdate()
        // Waits on an empty task submitted after the check, so the check's queued work has run by
        // then when the executor takes tasks in order.
        runtime.executor.submit {}.get()
        return runtime
    }

    /**
     * The status file in the app's external files holds the current phase as JSON.
     */
    private fun phase() = JSONObject(File(app.getExternalFilesDir(null), "jp-runtime-update-status.json").readText())
        .getString("phase")

    @Test
    fun updateCheckInstallsNewerReleaseIntoInactiveSlotAsPending() {
        val server = serve("rel-2", 2)
        val phases = mutableListOf<String>()
        // Each request the server logs records the phase at that moment; the final phase is
        // appended after the check, giving checking, downloading, ready.
        server.log = Consumer { phases += phase() }
        check(server)
        assertEquals(listOf("checking", "downloading", "ready"), phases + phase())
        val state = slots.state()
        // The first install lands in slot a, pending and active at once, with an assignment id for
        // the later health report.
        assertEquals(SlotRef("a", "rel-2", 2), state.pending)
        assertEquals(state.pending, state.active)
        assertNotNull(state.pendingAssignmentId)

        // The next set holds the same web bundle: it is taken from the installed release, not fetched.
        val next = serve(
            ReleaseSetBuilder("rel-3", 3).signer(UpdateServer.KEY_ID, UpdateServer.testKey())
                .artifact("web-bundle", "web-bundle.zip", server.files["web-bundle.zip"]),
        )
        // Records every file the second server is asked for.
        val asked = mutableListOf<String>()
        next.log = Consumer { asked += it }
        check(next)
        // Only the release set file was fetched, since its web-bundle artifact has the same bytes
        // as the one already installed.
        assertEquals(listOf("release-set.json"), asked)
        // The second release takes slot b and the first becomes previous, so installs alternate
        // between the two slots.
        assertEquals(SlotRef("b", "rel-3", 3), slots.state().pending)
        assertEquals(SlotRef("a", "rel-2", 2), slots.state().previous)
    }

    @Test
    fun tamperedArtifactOrExpiredSetIsRefusedAndNothingActivated() {
        val tampered = serve("rel-2", 2)
        // Adds one to the middle byte of the served zip, so its bytes no longer match the signed
        // set.
        tampered.files["web-bundle.zip"]!!.let { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        // An expiry in 2020 is already past at test time.
        val expired = serve(UpdateServer.release(bundleFolder, "rel-3", 3).expires("2020-01-01T00:00:00Z"))
        for (server in listOf(tampered, expired)) {
            check(server)
            assertEquals("failed", phase())
            // Neither refusal raises the accepted version above zero or leaves any file in the
            // slots folder.
            assertEquals(0L, slots.state().highestAcceptedVersion)
            assertEquals(emptyList<File>(), File(slots.root, "slots").walk().filter(File::isFile).toList())
        }
    }

    @Test
    fun resolveAdoptsBaselineThenGivesActiveReleaseWithItsWebRoot() {
        // With no installed release, resolve adopts the bundled baseline into the builtin slot and
        // unpacks its web files.
        val baseline = RuntimeBundleResolver(app, slots).resolve()
        assertEquals(listOf("builtin", "baseline-1", "baseline-1"), listOf(baseline.slotId, baseline.releaseSetId, baseline.maturityId))
        assertEquals(File(bundleFolder, "index.html").readText(), File(baseline.workerFile, "index.html").readText())

        check(serve("rel-2", 2))
        val webRoots = File(app.filesDir, "runtime-web")
        // After an install, resolve returns slot a with a web root under runtime-web named after
        // the release and the health proof file beside it.
        assertEquals(
            VerifiedRuntimeBundle("a", "rel-2", "rel-2", "2", "1", File(webRoots, "rel-2"), File(webRoots, "health-proof")),
            RuntimeBundleResolver(app, slots).resolve(),
        )
        assertEquals(File(bundleFolder, "index.html").readText(), File(webRoots, "rel-2/index.html").readText())

        // Appending one byte to the installed zip, made writable first, makes resolve throw, so
        // the installed artifact is checked again on each resolve.
        val installed = File(slots.root, "slots/a/rel-2/web-bundle.zip")
        installed.setWritable(true)
        installed.appendBytes(byteArrayOf(0))
        assertThrows(IOException::class.java) { RuntimeBundleResolver(app, slots).resolve() }
    }

    @Test
    fun healthyLaunchConfirmsPendingRelease() {
        val runtime = check(serve("rel-2", 2))
        val bundle = RuntimeBundleResolver(app, slots).resolve()
        // The identity is built from the resolved bundle, as a running shell would report it.
        val identity = WebRuntimeIdentity(bundle.releaseSetId, bundle.maturityId, bundle.workerFile.path, bundle.coreApiFile.path)
        val assignment = runtime.assignmentStore.find("rel-2")!!
        assertEquals(slots.state().pendingAssignmentId, assignment.assignmentId)

        // Without a health proof file, the task leaves the release pending.
        RuntimeUpdaterTask(runtime, identity, assignment, 1).run()
        assertNotNull(slots.state().pending)

        // Once a proof naming this release and maturity is written, the task confirms it: pending
        // clears and slot a stays active.
        WebRuntimeHealthProof.writeAtomically(bundle.coreApiFile, "rel-2", bundle.maturityId)
        RuntimeUpdaterTask(runtime, identity, assignment, 4).run()
        assertNull(slots.state().pending)
        assertEquals(SlotRef("a", "rel-2", 2), slots.state().active)
    }

    @Test
    fun repeatedCoreFailuresRollBackToPreviousRelease() {
        check(serve("rel-2", 2))
        // rel-2 is confirmed healthy first, so that once rel-3 is installed, rel-2 is the release
        // to roll back to.
        slots.confirmHealthy()
        val runtime = check(serve("rel-3", 3))
        val decisions = mutableListOf<CoreFailureDecision>()
        // The two failure reports for rel-3 deliver no decision on the calling thread; the
        // callbacks run only once the main looper idles, giving recorded and then rolled back.
        repeat(2) { CoreFailureReportTask(runtime, "rel-3", "host_wait_timeout", false) { decisions += it }.run() }
        assertEquals(emptyList<CoreFailureDecision>(), decisions)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(CoreFailureDecision.RECORDED, CoreFailureDecision.ROLLED_BACK), decisions)
        assertEquals(SlotRef("a", "rel-2", 2), slots.state().active)
        assertNull(slots.state().pending)
        // The failed release is quarantined with the reported failure code.
        assertEquals("host_wait_timeout", slots.state().quarantined.single().failureCode)
    }
}
