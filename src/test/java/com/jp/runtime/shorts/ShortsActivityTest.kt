/*
 * Runs ShortsActivity against an ApiServer that serves JSON files written under a temporary folder
 * and a media server over https. setUp writes the context of works 11 to 13, the media access
 * answer and the progress answer, while each test writes the feed it needs and launches screens
 * with launch. The UI is read through Compose semantics: nodes gathers the on-screen nodes,
 * waitFor and click find them by label, and runUntil drives the main looper until a condition
 * holds or 20 s pass. Requests are checked through signed, and tearDown destroys the screens and
 * drains the looper before it closes the servers.
 */
package com.jp.runtime.shorts

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import com.jp.stubs.ApiServer
import com.jp.stubs.MediaServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** ShortsActivity against the stand-in API server and the media server (https). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShortsActivityTest {
    @get:Rule val temp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private lateinit var api: ApiServer
    private lateinit var media: MediaServer

    @Before
    fun setUp() {
        data = temp.newFolder()
        api = ApiServer(0, data)
        api.pointEndpoint(context)
        media = MediaServer.startHttps()
        for (id in 11..13) {
            // episode_comment_count is id - 8, so work 11 shows 3 comments, and the test clicks
            // the label containing 3; resume_position_seconds 4 makes playback start at 4 000 ms
            // or later.
            serve("/api/v1/shorts/$id/context", JSONObject()
                .put("work", JSONObject().put("id", id).put("title", "短剧$id").put("summary", "简介$id"))
                .put("engagement", JSONObject().put("like_count", 1).put("share_count", 0).put("liked", false))
                .put("episode_comment_count", id - 8)
                .put("playback", JSONObject()
                    .put("episodes", JSONArray().put(JSONObject().put("key", "e1").put("index", 0).put("name", "第1集")))
                    .put("lines", JSONArray().put(JSONObject().put("key", "l1")))
                    .put("episode_total", 8)
                    .put("resume_position_seconds", 4)))
        }
        // Every media access answer points at the same movie, and only the episode and work
        // differ.
        serve("/api/v1/media/access", JSONObject().put("url", media.url("/movie.mp4")).put("episode_key", "e1").put("episode_index", 0))
        // Progress saves are answered with an empty object.
        serve("/api/v1/me/progress/batch", "{}")
    }

    /**
     * Every launched screen is kept here so that tearDown can end it.
     */
    private val screens = mutableListOf<ActivityController<ShortsActivity>>()

    /**
     * Compose's main-thread dispatcher outlives a test in this JVM: the screens are closed and the
     * looper drained, so no dispatch it has scheduled is dropped when the next test resets the looper.
     */
    @After
    fun tearDown() {
        screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The servers are closed only after the looper has been drained, so dispatches still
        // queued at that point run while the servers are up.
        api.close()
        media.close()
    }

    /**
     * A path such as /api/v1/shorts/feed is stored as api/v1/shorts/feed.json under data, where
     * ApiServer looks for it.
     */
    private fun serve(path: String, body: Any) =
        File(data, path.removePrefix("/") + ".json").apply { parentFile!!.mkdirs() }.writeText(body.toString())

    private fun feed(vararg ids: Int) = serve("/api/v1/shorts/feed", JSONObject().put("items", JSONArray().apply {
        ids.forEach { put(JSONObject().put("id", it).put("title", "短剧$it").put("synopsis", "简介$it").put("review_count", 5)) }
    }))

    /**
     * The release, bundle and web paths are set on every launch; extras add string extras such as
     * workId. The web folder is created, but the health proof file is not.
     */
    private fun launch(vararg extras: Pair<String, String>): ActivityController<ShortsActivity> {
        val intent = Intent(context, ShortsActivity::class.java)
            .putExtra("jp.releaseSetId", "rel-1")
            .putExtra("jp.webBundleVersion", "web-1")
            .putExtra("jp.webRootPath", File(context.filesDir, "web").apply { mkdirs() }.path)
            .putExtra("jp.webHealthProofPath", File(context.filesDir, "web-health.bin").path)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(ShortsActivity::class.java, intent).setup().also(screens::add)
    }

    /**
     * Each step runs 20 ms of the main looper and then sleeps 5 ms, which gives background threads
     * time to answer.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }

    /**
     * what is evaluated only when the wait times out, to build the failure message.
     */
    private fun runUntil(what: () -> String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: ${what()}" }
            idle()
        }
    }

    /**
     * A depth-first search that checks the root before its children and returns the first view of
     * the type.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    private fun nodes(activity: ShortsActivity): List<SemanticsNode> {
        val host = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The content view's first child hosts the Compose root, whose unmerged tree keeps every
        // text node separate.
        val root = (host.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
        // Only what lies on screen: the pager also composes the pages next to the current one.
        return generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .filter { it.positionInRoot.y >= 0f && it.positionInRoot.y < root.size.height }.toList()
    }

    /**
     * The label is the node's texts, if any, otherwise its content descriptions.
     */
    private fun label(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

    private fun labels(activity: ShortsActivity) = nodes(activity).mapNotNull(::label).toString()

    private fun waitFor(activity: ShortsActivity, text: String): SemanticsNode {
        runUntil({ "no $text in ${labels(activity)} ${api.requests}" }) { nodes(activity).any { label(it) == text } }
        return nodes(activity).first { label(it) == text }
    }

    private fun click(activity: ShortsActivity, text: String) {
        var node: SemanticsNode? = waitFor(activity, text)
        // A label is often a child of the clickable node, so the search climbs to the nearest
        // ancestor with an OnClick action; if there is none, the !! fails the test.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Returns the player of the first PlayerView under the window, or null while no PlayerView is
     * attached.
     */
    private fun player(activity: ShortsActivity) = find(activity.window.decorView, PlayerView::class.java)?.player

    /**
     * Only requests that carry the crypto version header are counted.
     */
    private fun signed(prefix: String) = api.requests.filter { it.path.startsWith(prefix) && it.headers.containsKey("X-JP-Crypto-Version") }

    @Test
    fun feedPagesPlaysFromTheResumePointKeepsMuteOpensSheetsAndSavesProgress() {
        feed(11, 12, 13)
        // 12 and 99 are both marked as seen, but 12 is the requested work, so only 99 appears in
        // exclude.
        ShortSeenStore(context).apply { mark(12); mark(99) }
        context.getSharedPreferences("jp-runtime-client-session", Context.MODE_PRIVATE).edit()
            .putString("device-id", "web-device-0000000001").putString("access-token", "token-1").commit()
        val first = launch("workId" to "12", "channel" to "comic", "category" to "drama", "sort" to "recommended")
        val activity = first.get()

        // The requested work leads the feed, which leaves out the works seen lately.
        waitFor(activity, "短剧12")
        assertEquals("/api/v1/shorts/feed?scope=comic&category=drama&feed_type=recommended&exclude=99",
            signed("/api/v1/shorts/feed").single().path)
        // The episode line comes from the context's first episode and its episode_total of 8.
        waitFor(activity, "第1集 · 共 8 集")
        runUntil({ "${player(activity)?.currentPosition}" }) { player(activity)?.isPlaying == true }
        // Playback starts from the context's four-second resume point.
        assertTrue(player(activity)!!.currentPosition >= 4_000)
        assertEquals(12, JSONObject(signed("/api/v1/media/access").first().body).getInt("work_id"))
        // The next page's work is resolved ahead.
        runUntil({ "${api.requests}" }) { signed("/api/v1/shorts/11/context").isNotEmpty() }

        // A swipe up pages to the next work, which plays and has its own neighbour resolved.
        val pager = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val start = SystemClock.uptimeMillis()
        val x = pager.width / 2f
        // A swipe up from 80 % to 20 % of the height, with moves 16 ms apart and the finger lifted
        // at 80 ms.
        listOf(0.8f, 0.7f, 0.5f, 0.3f, 0.2f).forEachIndexed { step, fraction ->
            val action = if (step == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16L, action, x, pager.height * fraction, 0))
            idle()
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 80L, MotionEvent.ACTION_UP, x, pager.height * 0.2f, 0))
        // One second of looper time lets the pager settle on the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        runUntil({ "${api.requests}" }) { signed("/api/v1/media/access").any { JSONObject(it.body).getInt("work_id") == 11 } }
        runUntil({ "${api.requests}" }) { signed("/api/v1/shorts/13/context").isNotEmpty() }
        runUntil({ "${player(activity)?.currentMediaItem?.mediaId}" }) {
            player(activity)?.currentMediaItem?.mediaId == "short:11:e1" && player(activity)?.isPlaying == true
        }

        click(activity, "静音")
        waitFor(activity, "开启声音")
        // Muting sets the player's volume to 0 and changes the button's label.
        assertEquals(0f, player(activity)!!.volume)

        // The sheets show the page's detail and comments routes for this work and episode.
        val web = find(activity.window.decorView, WebView::class.java)!!
        click(activity, "详情")
        runUntil({ "${shadowOf(web).lastLoadedUrl}" }) { shadowOf(web).lastLoadedUrl?.endsWith("#/detail?workId=11&episodeIndex=0") == true }
        ShadowDialog.getLatestDialog().onBackPressed()
        idle()
        // The comment button's label is its text and the count 3 from work 11's context.
        click(activity, "评论\n3")
        runUntil({ "${shadowOf(web).lastLoadedUrl}" }) { shadowOf(web).lastLoadedUrl?.endsWith("#/comments?workId=11&episodeIndex=0") == true }
        ShadowDialog.getLatestDialog().onBackPressed()

        // Leaving the screen saves the position, locally and to the server.
        first.pause().stop().destroy()
        val session = context.getSharedPreferences("jp_shorts_session", Context.MODE_PRIVATE)
        // The saved session names work 11, episode e1 and a position at or past the 4 s resume
        // point.
        assertEquals(11L, session.getLong("work_id", 0))
        assertEquals("e1", session.getString("episode_key", null))
        assertTrue(session.getLong("position_ms", 0) >= 4_000)
        runUntil({ "${api.requests}" }) { signed("/api/v1/me/progress/batch").isNotEmpty() }
        val saved = JSONObject(signed("/api/v1/me/progress/batch").last().body).getJSONArray("items").getJSONObject(0)
        assertEquals(11, saved.getInt("work_id"))
        assertEquals("e1", saved.getString("episode_key"))

        // The next launch starts at the last work, still muted.
        val again = launch().get()
        waitFor(again, "开启声音")
        runUntil({ "${player(again)?.currentMediaItem?.mediaId}" }) { player(again)?.currentMediaItem?.mediaId == "short:11:e1" }
        // The mute state carries over to the new screen's player.
        assertEquals(0f, player(again)!!.volume)
        // Its neighbour is resolved ahead again; the test ends once that is back (see the test below).
        runUntil({ "${api.requests}" }) { signed("/api/v1/media/access").count { JSONObject(it.body).getInt("work_id") == 12 } == 2 }
        idle()
    }

    @Test
    fun aFailedFeedLoadShowsRetryWhichLoadsItAgain() {
        // No feed file has been written yet, so the load fails and the screen shows its failure
        // label.
        val activity = launch("workId" to "abc").get()
        // Clicking before the feed exists retries and fails again; the second click, after
        // feed(13), loads the feed.
        click(activity, "短剧暂时无法加载")
        feed(13)
        click(activity, "短剧暂时无法加载")
        // Work 13, the only one in the new feed, is shown.
        waitFor(activity, "短剧13")
        // The screen is left only once the work is resolved: a resolution still under way when the test
        // ends resumes on Compose's dispatcher after the looper was reset, and that dispatcher then stalls.
        runUntil({ "${player(activity)?.currentMediaItem?.mediaId}" }) { player(activity)?.currentMediaItem?.mediaId == "short:13:e1" }
    }
}
