/*
 * Tests the two top-level functions of RuntimeLaunchHandoff, reached through
 * RuntimeLaunchHandoffKt, on a plain Activity started with intent extras. RuntimeLaunchLease
 * activates a lease under a temp folder, and its path and the launch id go into the intent. While
 * the lease is active, the activity stays open and, after its first draw, sends one Message to the
 * host's Messenger carrying the launch and release-set ids. Once the lease is invalidated,
 * requireActiveRuntimeLaunch returns false and finishes the activity.
 */
package com.jp.runtime.web

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.jp.runtime.contract.RuntimeLaunchLease
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/** The launch handoff of a runtime activity: the host's lease decides, the first frame is reported back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RuntimeLaunchHandoffTest {
    @get:Rule val temp = TemporaryFolder()
    /**
     * A random id per test instance keeps each test's lease separate.
     */
    private val launchId = UUID.randomUUID().toString()

    /**
     * setup() takes the activity through create, start and resume with the given intent.
     */
    private fun launched(extras: Intent.() -> Unit): Activity =
        Robolectric.buildActivity(Activity::class.java, Intent().apply(extras)).setup().get()

    @Test
    fun firstFrameReportsUiVisibleToTheHostWhileTheLeaseIsActive() {
        val lease = RuntimeLaunchLease.INSTANCE.activate(temp.root, launchId)
        val received = mutableListOf<Message>()
        // Message.obtain copies the message because the Looper recycles the original once the
        // handler returns.
        val messenger = Messenger(Handler(Looper.getMainLooper()) { received += Message.obtain(it); true })
        val activity = launched {
            putExtra("jp.launchId", launchId)
            putExtra("jp.launchLeasePath", lease.path)
            putExtra("jp.releaseSetId", "rel-1")
            putExtra("jp.visibilityMessenger", messenger)
        }

        assertTrue(RuntimeLaunchHandoffKt.requireActiveRuntimeLaunch(activity))
        RuntimeLaunchHandoffKt.reportRuntimeVisibleAfterFirstFrame(activity)
        // Dispatching a draw stands in for the first frame, and idling the main looper delivers
        // the message this triggers.
        activity.window.decorView.viewTreeObserver.dispatchOnDraw()
        shadowOf(Looper.getMainLooper()).idle()

        val visible = received.single()
        assertEquals(1, visible.what)
        assertEquals(launchId, visible.data.getString("jp.resultLaunchId"))
        assertEquals("rel-1", visible.data.getString("jp.resultReleaseSetId"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun anActivityWhoseLeaseIsNeitherActiveNorAcceptedFinishes() {
        val lease = RuntimeLaunchLease.INSTANCE.activate(temp.root, launchId)
        // The lease is invalidated before the activity starts, so the check sees a lease that is
        // not active.
        RuntimeLaunchLease.INSTANCE.invalidate(lease, launchId)
        val activity = launched {
            putExtra("jp.launchId", launchId)
            putExtra("jp.launchLeasePath", lease.path)
        }

        assertFalse(RuntimeLaunchHandoffKt.requireActiveRuntimeLaunch(activity))
        assertTrue(activity.isFinishing)
    }
}
