/*
 * Opens the program from a launcher or view intent, follows every started activity until a
 * ShellActivity appears, and then acts as the page by feeding JSON messages into
 * TrustedLocalWebRuntime.handleWebMessage through a reply proxy that records replies and events.
 * The await helper runs the main looper and polls a condition for up to 60 s, so every step that
 * waits on posted or background work goes through it. Tests check what the shell leaves behind:
 * the loaded runtime URL, shared preferences, broadcasts, started activities and stub servers'
 * requests. endProcess destroys the screens in reverse and clears process-wide state before the
 * next test.
 */
package com.jp.runtime.shell

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.mediarouter.media.MediaRouter
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.jp.bootstrap.JpApplication
import com.jp.bootstrap.JpHostServices
import com.jp.bootstrap.MainActivity
import com.jp.bootstrap.internal.DownloadManagerHolder
import com.jp.runtime.contract.RuntimeLaunchLease
import com.jp.runtime.web.TrustedLocalWebRuntime
import com.jp.stubs.ApiServer
import com.jp.stubs.MediaServer
import com.jp.stubs.UpdateServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.URI
import java.time.Duration

/** ShellActivity as the program's start opens it, with the page's side driven through the web-message path. */
@RunWith(RobolectricTestRunner::class)
class ShellActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var shell: ShellActivity
    private lateinit var launch: Intent
    private lateinit var main: MainActivity
    private val page = Page()
    /**
     * Holds every controller built, MainActivity and each following screen, so teardown can
     * destroy them all.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /**
     * Inner so send can reach the current shell and the outer await.
     */
    private inner class Page : JavaScriptReplyProxy() {
        val messages = mutableListOf<JSONObject>()
        // Counter for message ids (m0, m1, …), so each reply is matched to the message that asked
        // for it.
        private var next = 0

        override fun postMessage(message: String) {
            messages += JSONObject(message)
        }

        // Byte messages are decoded with the default charset and recorded like text.
        override fun postMessage(arrayBuffer: ByteArray) = postMessage(String(arrayBuffer))

        fun send(method: String?, params: JSONObject = JSONObject()): JSONObject {
            val id = "m${next++}"
            // The method key is left out when null, which the test of a message without a method
            // relies on.
            val message = JSONObject().put("id", id).put("params", params).apply { method?.let { put("method", it) } }
            // Passes the app asset origin and this proxy, so the runtime's replies and events land
            // in messages.
            TrustedLocalWebRuntime.handleWebMessage(
                shell.webRuntime, shell.webRuntime.webView, WebMessageCompat(message.toString()),
                Uri.parse("https://appassets.androidplatform.net"), true, this,
            )
            // Blocks until a reply with the same id arrives, or fails after 60 s.
            return await { messages.firstOrNull { it.optString("id") == id } }
        }

        // Events carry no id, so they are matched by name; waiting is itself the assertion that
        // one arrived.
        fun event(name: String) = await { messages.firstOrNull { it.optString("event") == name } }
    }

    private fun <T : Any> await(found: () -> T?): T {
        val deadline = System.currentTimeMillis() + 60_000
        // Each round first runs queued main-looper work, then checks, then sleeps so background
        // threads can progress.
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /** Starts the program from the given intent and follows it to the shell. */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ShellActivity {
        // Each screen is built with the intent that started it, so extras and data pass along the
        // chain to the shell.
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also(screens::add).get()
        while (true) {
            val next = await { shadowOf(app).nextStartedActivity }
            val activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                .setup().also(screens::add).get()
            if (activity is ShellActivity) {
                // Kept for its extras: lease path, launch id and release set id.
                launch = next
                shell = activity
                return activity
            }
        }
    }

    /**
     * The last URL the shell's WebView was told to load.
     */
    private fun loadedUrl() = shadowOf(shell.webRuntime.webView).lastLoadedUrl

    @After
    fun endProcess() {
        // Later screens go first; those a test already finished and destroyed are skipped.
        screens.reversed().filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        // The shell's cast gateway started the process-wide media router.
        MediaRouter.resetGlobalRouter()
        // Compose's frame clock and UI dispatcher outlive the test: their queued frames run before the looper is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Clears process-wide statics, the download holder's context and JpHostServices' private
        // app field through reflection, so the next test's process starts bare.
        DownloadManagerHolder.hostContext = null
        JpHostServices::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun pageLoadsTheHomeRouteAndTheFirstFrameReportsUiVisible() {
        start()
        assertEquals("https://appassets.androidplatform.net/runtime/index.html#/home", loadedUrl())
        // The device draws the shell's first frame.
        shell.window.decorView.viewTreeObserver.dispatchOnDraw()
        val leaseFile = File(launch.getStringExtra("jp.launchLeasePath")!!)
        // await needs a non-null value, so takeIf turns false into null and keeps polling until
        // the lease is accepted.
        await { RuntimeLaunchLease.INSTANCE.isAccepted(leaseFile, launch.getStringExtra("jp.launchId")!!).takeIf { it } }
        // The host took the launch as visible: its watchdog no longer fires, and the status is written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Thirty seconds of looper time start nothing else, so no relaunch follows the accepted
        // launch.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(File(app.getExternalFilesDir(null), "jp-runtime-update-status.json").isFile)
    }

    @Test
    fun aPendingReleaseIsConfirmedOnceItsPageIsHealthy() {
        val slots = (app as JpApplication).releaseSlots
        // The stub update server listens on the port of the bundled update URL, so the check
        // reaches it.
        val port = URI(JSONObject(File("src/main/assets/jp-release-settings.json").readText()).getString("update_url")).port
        UpdateServer(port, UpdateServer.release(File("stubs/web-bundle"), "rel-2", 2)).use {
            app.sendBroadcast(Intent("com.jp.runtime.action.CHECK_UPDATE").setClassName(app, "com.jp.bootstrap.RuntimeUpdateReceiver"))
            // Waits until the release is stored as pending; the server then closes, so the launch
            // uses what was stored.
            await { slots.state().pending }
        }
        start()
        assertEquals("rel-2", launch.getStringExtra("jp.releaseSetId"))
        page.send("app.ready")
        // A pending release is confirmed only after both the page's ready message and the first
        // drawn frame.
        shell.window.decorView.viewTreeObserver.dispatchOnDraw()
        await { slots.state().takeIf { it.pending == null && it.active?.releaseSetId == "rel-2" } }
    }

    @Test
    fun shortsLinkOpensTheShortsRoute() {
        // The link's workId becomes the route path and its other parameters the route's query.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("jp://shorts?workId=12&channel=comic&sort=popular")))
        assertEquals("https://appassets.androidplatform.net/runtime/index.html#/shorts/12?channel=comic&sort=popular", loadedUrl())
    }

    @Test
    fun launchWithoutAnActiveLeaseFinishes() {
        start()
        // A copy of the real launch with a fresh id that no lease has accepted.
        val stale = Intent(launch).putExtra("jp.launchId", java.util.UUID.randomUUID().toString())
        // Only created, because the shell finishes itself during creation.
        val activity = Robolectric.buildActivity(ShellActivity::class.java, stale).create().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nativeCommandsReachTheirHandlersThroughTheWebMessagePath() {
        start()
        assertTrue(page.send("adult.policy", JSONObject().put("enabled", true)).getBoolean("ok"))
        assertTrue(app.getSharedPreferences("jp_content_policy", 0).getBoolean("adult_enabled", false))

        page.send("shorts.open", JSONObject().put("workId", 7).put("channel", "live").put("category", "anime_2"))
        // Of the sent parameters only the category ends up in the route's query.
        assertEquals("https://appassets.androidplatform.net/runtime/index.html#/shorts/7?category=anime_2", loadedUrl())

        page.send("update.check")
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.jp.runtime.action.CHECK_UPDATE" && it.component?.className == "com.jp.bootstrap.RuntimeUpdateReceiver" })

        // A message without a method is answered with ok false.
        assertFalse(page.send(null).getBoolean("ok"))

        page.send("update.apply")
        // Before restarting, the apply marks the recovery to skip under this key.
        assertEquals("apply-restart", app.getSharedPreferences("jp-runtime-process-control", 0).getString("skip-recovery-uuid", null))
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        // MainActivity restarts with a cleared task.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        page.send("app.exit")
        assertTrue(shell.isFinishing)
    }

    @Test
    fun backGoesToThePageWhenNoPlayerHoldsIt() {
        start()
        page.send("app.ready")
        // After app.ready and with no player holding back, the press is forwarded to the page as
        // an event.
        shell.onBackPressedDispatcher.onBackPressed()
        page.event("onBackPressed")
    }

    @Test
    fun taskRestoreTakesAFreshAddressOfTheSameReleaseOnly() {
        val saved = "https://appassets.androidplatform.net/runtime/index.html#/me/downloads"
        val prefs = app.getSharedPreferences("jp-task-state-v1", 0)
        prefs.edit().putString("release_set_id", "baseline-1").putString("runtime_url", saved)
            .putLong("saved_at", System.currentTimeMillis() - Duration.ofHours(1).toMillis()).commit()
        start()
        assertEquals(saved, loadedUrl())

        // The first shell is finished before the program is started again.
        shell.finish()
        prefs.edit().putString("release_set_id", "baseline-1").putString("runtime_url", saved)
            .putLong("saved_at", System.currentTimeMillis() - Duration.ofHours(25).toMillis()).commit()
        start()
        assertEquals("https://appassets.androidplatform.net/runtime/index.html#/home", loadedUrl())
    }

    @Test
    fun playerCommandsOpenTheFilmPlayerAndEmbedOneOverThePage() {
        val media = MediaServer.start()
        val data = java.nio.file.Files.createTempDirectory("api").toFile()
        val api = ApiServer(0, data)
        try {
            // Served as the answer to /api/v1/media/access, pointing the player at the stub media
            // file.
            File(data, "api/v1/media/access.json").apply { parentFile!!.mkdirs() }
                .writeText(JSONObject().put("url", media.url("/movie.mp4")).toString())
            start()
            // The endpoint is pointed at the stub only after the shell is up.
            api.pointEndpoint(app)
            page.send("player.open", JSONObject().put("workId", 42).put("episodeKey", "ep-1").put("episodeIndex", 0).put("title", "山河故人").put("startSeconds", 3))
            val open = await { shadowOf(app).nextStartedActivity }
            assertEquals(FilmPlayerActivity::class.java.name, open.component!!.className)
            assertEquals(42L, open.getLongExtra("workId", 0L))
            assertEquals(3L, open.getLongExtra("startSeconds", 0L))

            // Embeds a player view into the shell's own window instead of starting an activity.
            page.send("player.embed", JSONObject().put("workId", 42).put("episodeKey", "ep-1").put("title", "山河故人").put("width", 320).put("height", 180))
            fun player() = playerView(shell.window.decorView)?.player
            fun until(condition: () -> Boolean) = await {
                // Advances the looper 20 ms per poll so playback can progress between checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                true.takeIf { condition() }
            }
            until { player()?.isPlaying == true }
            page.send("player.layout", JSONObject().put("x", 0).put("y", 200).put("width", 320).put("height", 180))
            val host = playerView(shell.window.decorView)!!.parent.parent as android.view.View
            // The layout's y of 200 is scaled by display density into the host's top margin.
            assertEquals((200 * app.resources.displayMetrics.density).toInt(), (host.layoutParams as android.widget.FrameLayout.LayoutParams).topMargin)
            page.send("player.update", JSONObject().put("selectionWorkId", 42).put("episodeKey", "ep-2").put("episodeIndex", 1))
            // Switching to episode 2 asks for access a second time and playback resumes.
            until { api.requests.count { it.path == "/api/v1/media/access" } == 2 && player()?.isPlaying == true }
            page.send("player.close")
            assertNull(player())
        } finally {
            // Both servers close even when an assertion fails.
            api.close()
            media.close()
        }
    }

    /**
     * Depth-first search for the first PlayerView at or under the view.
     */
    private fun playerView(view: android.view.View): androidx.media3.ui.PlayerView? = when (view) {
        is androidx.media3.ui.PlayerView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }
}
