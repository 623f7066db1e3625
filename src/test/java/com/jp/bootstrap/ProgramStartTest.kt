/*
 * Drives the program's start under Robolectric from MainActivity. On a cold start the activity
 * shows a brand image and starts the container activity with a leased launch, and the container
 * then starts the shell activity. Other tests cover deep-link parameter filtering, the retry and
 * the failed hint when no UI becomes visible, reuse of a running plugin task, the update-check
 * broadcast, the endpoint provider and the data-sync keep-alive service. Each test reads the next
 * started activity or service from the application's shadow, and the host bindings kept in statics
 * are cleared after each test.
 */
package com.jp.bootstrap

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.jp.app.R
import com.jp.bootstrap.internal.DownloadManagerHolder
import com.jp.runtime.container.JpPluginContainerActivity
import com.jp.runtime.contract.RuntimeLaunchLease
import com.jp.stubs.UpdateServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAppTask
import java.io.File
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProgramStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds MainActivity with the given intent and takes it through setup, which creates, starts
     * and resumes it; the default intent is a launcher MAIN intent, the one a home-screen tap
     * sends.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)):
        ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Waits for the activity that the program starts next, running the main looper meanwhile. */
    private fun nextStarted(): Intent {
        // Polls for up to sixty seconds: each round drains the main looper so posted work runs,
        // checks for a started activity, then sleeps 25 ms so that work running off the main
        // looper gets time between rounds.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the intent it returns, so successive calls see the
            // starts one by one, in order.
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(25)
        }
        // Reaching the deadline fails the test rather than returning null.
        throw AssertionError("No activity was started")
    }

    /** Robolectric keeps statics from test to test: each test ends its process's host bindings. */
    @After
    fun endProcess() {
        // Clearing the download holder's context and, through reflection, JpHostServices' private
        // static app field leaves the next test with no host bound.
        DownloadManagerHolder.hostContext = null
        JpHostServices::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Finds the wait hint by its view tag under the content root; the !! fails the test when the
     * content view is missing.
     */
    private fun hint(main: MainActivity): TextView =
        main.findViewById<ViewGroup>(android.R.id.content)!!.findViewWithTag("jp_host_wait_hint")

    @Test
    fun coldStartShowsTheBrandViewAndEntersThePluginWithALeasedLaunch() {
        val main = launch().get()
        // The content root's first child is the splash layout, and its first child must be an
        // image, the brand view.
        val root = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue(root.getChildAt(0) is ImageView)

        // The first start after the splash must be the plugin container, carrying the home route
        // and the baseline release set as extras.
        val container = nextStarted()
        assertEquals(JpPluginContainerActivity::class.java.name, container.component?.className)
        assertEquals("jp://home", container.getStringExtra("route"))
        assertEquals("baseline-1", container.getStringExtra("jp.releaseSetId"))
        // The web root path must hold index.html as a file, so the container is given an unpacked
        // bundle.
        assertTrue(File(container.getStringExtra("jp.webRootPath")!!, "index.html").isFile)
        val launchId = container.getStringExtra("jp.launchId")!!
        // The launch id and the lease file path together must name an active lease, so the lease
        // exists before the container runs.
        assertTrue(RuntimeLaunchLease.INSTANCE.isActive(File(container.getStringExtra("jp.launchLeasePath")!!), launchId))
        // Only the presence of the Messenger extra is checked, not its use.
        assertNotNull(container.getParcelableExtra<android.os.Messenger>("jp.visibilityMessenger"))

        // The container puts the plugin activity on top of itself with the same launch.
        Robolectric.buildActivity(JpPluginContainerActivity::class.java, container).setup()
        // Setting up the container with the same intent must start the shell activity next,
        // carrying the same launch id.
        val plugin = nextStarted()
        assertEquals("com.jp.runtime.shell.ShellActivity", plugin.component?.className)
        assertEquals(launchId, plugin.getStringExtra("jp.launchId"))
    }

    @Test
    fun shortsDeepLinkKeepsTheValidParametersOnly() {
        // The link carries four query parameters; the extras below keep workId, channel and sort,
        // drop category, and add a title the link did not carry.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("jp://shorts?workId=12&channel=comic&category=Drama&sort=latest")))
        val container = nextStarted()
        assertEquals("jp://shorts", container.getStringExtra("route"))
        assertEquals("12", container.getStringExtra("workId"))
        assertEquals("comic", container.getStringExtra("channel"))
        assertEquals("latest", container.getStringExtra("sort"))
        assertNull(container.getStringExtra("category"))
        // The title extra is a fixed string supplied by the start path, not by the link.
        assertEquals("短剧", container.getStringExtra("title"))
    }

    @Test
    fun launchWithoutUiVisibleRetriesOnceThenShowsTheFailedHint() {
        // Timeline: after the first container start, 25 seconds of looper time with no UI-visible
        // signal leave the loading hint and bring exactly one second start; 25 more seconds show
        // the failed hint.
        val main = launch().get()
        nextStarted()
        // idleFor advances the main looper's clock by 25 seconds, so delayed timeouts fire without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals(main.getString(R.string.jp_host_loading_hint), hint(main).text)
        nextStarted()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals(View.VISIBLE, hint(main).visibility)
        assertEquals(main.getString(R.string.jp_host_load_failed_hint), hint(main).text)
        // No third start follows, so the launch is retried only once.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun secondLaunchBringsTheRunningPluginTaskToTheFront() {
        // Fakes a running plugin: an app task with the shell activity on top and the container at
        // its base, running with id 7, plus a process named with the :plugin suffix.
        val tasks = app.getSystemService(ActivityManager::class.java)
        val pluginTask = ShadowAppTask.newInstance()
        shadowOf(pluginTask).setTaskInfo(ActivityManager.RecentTaskInfo().apply {
            topActivity = ComponentName(app, "com.jp.runtime.shell.ShellActivity")
            baseActivity = ComponentName(app, JpPluginContainerActivity::class.java)
            isRunning = true
            taskId = 7
        })
        shadowOf(tasks).setAppTasks(listOf(pluginTask))
        shadowOf(tasks).setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:plugin", 2, null)))

        val main = launch().get()
        // The splash is marked ready yet nothing is added to the content view, because the
        // existing task is brought forward instead of starting a new launch.
        assertTrue(main.brandSplashReady.get())
        assertEquals(0, main.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        // A real sleep followed by an idle lets a start posted from another thread within 200 ms
        // show up before asserting that none came.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun updateCheckBroadcastInstallsTheNewerReleaseAsPending() {
        // The stub server listens on the port of the update URL in the bundled release settings,
        // so the receiver's configured URL reaches it.
        val port = URI(JSONObject(File("src/main/assets/jp-release-settings.json").readText()).getString("update_url")).port
        UpdateServer(port, UpdateServer.release(File("stubs/web-bundle"), "rel-2", 2)).use {
            // setClass makes the broadcast explicit, addressed to the update receiver.
            app.sendBroadcast(Intent(RuntimeUpdateReceiver.ACTION_CHECK_RUNTIME_UPDATE).setClass(app, RuntimeUpdateReceiver::class.java))
            val slots = (app as JpApplication).releaseSlots
            val deadline = System.currentTimeMillis() + 60_000
            // Waits up to sixty seconds for a pending release, idling the main looper each round.
            while (slots.state().pending == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(25)
            }
            assertEquals("rel-2", slots.state().pending?.releaseSetId)
            // After install, pending and active name the same slot: the new release runs but is
            // not yet confirmed.
            assertEquals(slots.state().pending, slots.state().active)
        }
    }

    @Test
    fun endpointProviderAnswersOriginAndInvalidate() {
        // The provider's authority is the package name followed by .runtime.endpoint.
        val uri = Uri.parse("content://${app.packageName}.runtime.endpoint")
        val origin = app.contentResolver.call(uri, "origin", null, null)!!.getString("origin")
        assertTrue(origin!!.startsWith("https://"))
        // Invalidate answers with the same origin here, so invalidating does not move the endpoint
        // to another origin in this setup.
        assertEquals(origin, app.contentResolver.call(uri, "invalidate", null, null)!!.getString("origin"))
    }

    @Test
    fun dataSyncKeepAlivePostsItsNotificationWhileHeldAndStopsWhenReleased() {
        // Holding data sync must start the keep-alive service at once; the started intent is then
        // used to create and start the service by hand, because Robolectric does not run started
        // services by itself.
        JpHostServices.setDataSyncHeld(true)
        val started = shadowOf(app).nextStartedService
        assertEquals(JpDataSyncKeepAliveService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(JpDataSyncKeepAliveService::class.java, started).create().startCommand(0, 1).get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(notifications.getNotification(JpDataSyncKeepAliveService.NOTIFICATION_ID))
        // While held, the service must still be in the foreground with its notification posted.
        assertFalse(shadowOf(service).isForegroundStopped)

        JpHostServices.setDataSyncHeld(false)
        // Releasing the hold must stop the same service.
        assertEquals(JpDataSyncKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
