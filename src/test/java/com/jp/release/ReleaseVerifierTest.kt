/*
 * Checks release verification directly with a fresh key pair. A set signed under key id k1, with
 * its artifact written to a temporary folder, is verified, installed into slot a and activated. A
 * changed artifact byte makes verify throw, while an expired set makes it return null.
 */
package com.jp.release

import android.app.Application
import com.jp.stubs.ReleaseSetBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.security.KeyPair
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReleaseVerifierTest {
    @get:Rule val temp = TemporaryFolder()

    private val key: KeyPair = ReleaseSetBuilder.newKeyPair()
    private val root = TrustedReleaseRoot(mapOf("k1" to key.public), 1)

    /**
     * Builds the signed envelope, writes each artifact under its path into a new temporary folder
     * and returns both.
     */
    private fun release(expires: String = "2099-01-01T00:00:00Z"): Pair<ByteArray, File> {
        val builder = ReleaseSetBuilder("rel-2", 2).expires(expires).signer("k1", key.private)
            .artifact("web-bundle", "web-bundle.zip", ReleaseSetBuilder.webBundle(File("stubs/web-bundle"), "web-2"))
        val envelope = builder.build()
        val dir = temp.newFolder()
        builder.artifacts().forEach { (path, bytes) -> File(dir, path).writeBytes(bytes) }
        return envelope to dir
    }

    @Test
    fun signedReleaseIsVerifiedInstalledAndActivated() {
        val (envelope, dir) = release()
        val verified = ReleaseVerifier(root).verify(envelope, dir, Instant.now(), 34, 1)
        assertNotNull(verified)
        val store = ReleaseSlotStore(temp.newFolder())
        val ref = store.install(verified!!)
        assertEquals(SlotRef("a", "rel-2", 2), ref)
        store.activate(ref)
        assertEquals(ref, store.state().active)
        // Activated but not yet confirmed, the ref is both active and pending.
        assertEquals(ref, store.state().pending)
    }

    @Test
    fun changedArtifactByteIsRefused() {
        val (envelope, dir) = release()
        val zip = File(dir, "web-bundle.zip")
        val bytes = zip.readBytes()
        bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        zip.writeBytes(bytes)
        // A changed artifact throws an IOException rather than returning null.
        assertThrows(IOException::class.java) { ReleaseVerifier(root).verify(envelope, dir, Instant.now(), 34, 1) }
    }

    @Test
    fun expiredReleaseIsRefused() {
        val (envelope, dir) = release(expires = "2020-01-01T00:00:00Z")
        // An expired set yields null instead of an exception.
        assertNull(ReleaseVerifier(root).verify(envelope, dir, Instant.now(), 34, 1))
    }
}
