/*
 * Starts FilmPlayerActivity from an Intent whose extras mirror what ShellActivity passes, and
 * drives its Compose UI, PlayerView and touch handling as a user would. Each test begins with the
 * ApiServer answering media access with the plain HLS stream. open builds and resumes the
 * activity, and until pumps the main looper while real time passes for the player's background
 * work. Controls are reached through semantics nodes and clicked through their click actions.
 * Gestures are dispatched as MotionEvents to the decor view at fractions of its size. Results are
 * read back from the PlayerView's player, the activity's window and orientation, the recorded API
 * requests, shadowed services, dialogs and toasts.
 */
package com.jp.runtime.shell

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.widget.ListView
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.mediarouter.media.MediaItemStatus
import androidx.mediarouter.media.MediaRouter
import com.jp.runtime.web.RuntimeClientSession
import com.jp.stubs.ApiServer
import com.jp.stubs.MediaServer
import com.jp.stubs.StandInTvRouteProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/**
 * The film player as the page's player.open starts it: FilmPlayerActivity with the extras
 * ShellActivity puts, the media resolved from the stand-in API server and played from the stand-in
 * media server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FilmPlayerActivityTest {
    /**
     * A fresh data directory for each test, so a deleted or rewritten access.json does not carry
     * over.
     */
    @get:Rule val temp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var media: MediaServer
    private lateinit var api: ApiServer
    private lateinit var data: File
    private lateinit var run: ActivityController<FilmPlayerActivity>

    @Before
    fun setUp() {
        media = MediaServer.start()
        data = temp.newFolder()
        api = ApiServer(0, data)
        api.pointEndpoint(app)
        // Each test starts on the plain HLS stream. Tests that need another answer rewrite or
        // delete the file.
        serveMedia("/hls/plain/index.m3u8")
    }

    @After
    fun tearDown() {
        // run is unset if a test failed before open. It is already destroyed after the back test,
        // which ends the activity itself.
        if (::run.isInitialized && !run.get().isDestroyed) run.pause().stop().destroy()
        // Compose's UI dispatcher outlives the test: what it has queued must run before the looper is reset.
        shadowOf(Looper.getMainLooper()).idle()
        // ExoPlayer keeps the decoders it found for the process; the codec list is reset for each test.
        MediaCodecUtil.clearDecoderInfoCache()
        // The activity's cast gateway started the process-wide media router.
        MediaRouter.resetGlobalRouter()
        api.close()
        media.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun serveMedia(path: String) {
        File(data, "api/v1/media/access.json").apply { parentFile!!.mkdirs() }
            .writeText(JSONObject().put("url", media.url(path)).toString())
    }

    private fun open(startSeconds: Long = 2L, portrait: Boolean = false) {
        val intent = Intent(app, FilmPlayerActivity::class.java)
            .putExtra("workId", 42L)
            .putExtra("episodeKey", "ep-2")
            .putExtra("episodeIndex", 1)
            .putExtra("lineKey", "line-a")
            .putExtra("title", "山河故人")
            .putExtra("poster", "")
            .putExtra("startSeconds", startSeconds)
            .putExtra("portrait", portrait)
        // setup() takes the activity through create, start and resume, so the player begins
        // resolving at once.
        run = Robolectric.buildActivity(FilmPlayerActivity::class.java, intent).setup()
    }

    private val activity get() = run.get()

    /**
     * Runs the main looper until the condition holds, moving its clock on by stepMs each 5 ms. The
     * player's coroutines wait in real time, the looper's handlers in its own.
     */
    private fun until(timeoutMs: Long = 15_000L, stepMs: Long = 20L, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(stepMs)
            Thread.sleep(5L)
        }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first search of the view tree for the first PlayerView. It returns null while none is
     * attached yet.
     */
    private fun playerView(view: View = activity.window.decorView): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Throws if no PlayerView or player exists yet, so call it only after playing().
     */
    private fun player(): Player = playerView()!!.player!!

    private fun playing() {
        until { playerView()?.player?.isPlaying == true }
    }

    private fun nodes(): List<SemanticsNode> = semanticsNodes(activity.window.decorView)

    private fun shows(label: String) = nodes().any { label in it.label() }

    private fun click(label: String) {
        // Unlike until-based waits, this clicks at once. first throws when no clickable node
        // carries the label, which fails the test.
        val node = nodes().first { node -> label in node.label() && node.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle(50L)
    }

    /** A finger down at (x, y) as fractions of the window, moved through the given points, then up. */
    private fun drag(x: Float, y: Float, vararg to: Pair<Float, Float>, holdMs: Long = 0L) {
        val root = activity.window.decorView
        val width = root.width.toFloat()
        val height = root.height.toFloat()
        fun send(action: Int, fx: Float, fy: Float) {
            // Robolectric's uptime follows the main looper clock. The idle calls between events
            // are therefore what the gesture code sees as hold and move durations.
            val now = SystemClock.uptimeMillis()
            val event = MotionEvent.obtain(now, now, action, fx * width, fy * height, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, x, y)
        if (holdMs > 0L) idle(holdMs)
        for ((tx, ty) in to) {
            send(MotionEvent.ACTION_MOVE, tx, ty)
            idle(16L)
        }
        // The finger lifts at the last point, or where it went down when there were no moves.
        send(MotionEvent.ACTION_UP, to.lastOrNull()?.first ?: x, to.lastOrNull()?.second ?: y)
        idle(16L)
    }

    private fun doubleTap(x: Float, y: Float) {
        // Two taps at the same point, 60 ms apart in looper time, plus the 16 ms idle after each
        // lift.
        drag(x, y)
        idle(60L)
        drag(x, y)
    }

    @Test
    fun opensResolvesAndPlaysFromStartShowingTitleClockAndStatusThenHidesControls() {
        // A sticky battery broadcast at 45 of 100 with status 2 (charging), read by the status bar
        // as 45 % and charging.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100).putExtra("status", 2),
        )
        open(startSeconds = 4L)
        playing()
        val access = JSONObject(api.requests.single { it.path == "/api/v1/media/access" }.body)
        assertEquals(42L, access.getLong("work_id"))
        assertEquals("ep-2", access.getString("episode_key"))
        assertEquals(1, access.getInt("episode_index"))
        assertEquals("line-a", access.getString("preferred_line_key"))
        // The player starts from startSeconds, here 4 s, before it reports playing.
        assertTrue(player().currentPosition >= 4_000L)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        val shownAt = System.currentTimeMillis()
        // Small steps keep the looper clock close to real time, so the auto-hide check below
        // measures the delay in wall time.
        until(stepMs = 5L) { shows(formatPlayerClock(player().duration)) }
        assertTrue(shows("山河故人"))
        assertTrue(shows("电量 45%，充电中"))
        assertTrue(shows("返回"))
        until(stepMs = 5L) { !shows("返回") }
        assertTrue(System.currentTimeMillis() - shownAt >= PlayerChromePolicyKt.PLAYER_CONTROLS_AUTO_HIDE_MS)
    }

    @Test
    fun playPauseTogglesPlayback() {
        open()
        playing()
        click("暂停")
        assertFalse(player().playWhenReady)
        click("播放")
        assertTrue(player().playWhenReady)
    }

    @Test
    fun theCastButtonPlaysOnTheChosenTvAndPausesHere() {
        val tv = StandInTvRouteProvider(app)
        // The TV route is registered before the activity starts, so the cast chooser lists it.
        MediaRouter.getInstance(app).addProvider(tv)
        open()
        playing()
        click("投屏")
        idle(500L)
        val chooser = ShadowDialog.getLatestDialog().findViewById<ListView>(androidx.mediarouter.R.id.mr_chooser_list)!!
        val row = (0 until chooser.adapter.count).single {
            (chooser.adapter.getItem(it) as MediaRouter.RouteInfo).name == StandInTvRouteProvider.ROUTE_NAME
        }
        // Clicking the TV row casts the stream's URL to it. The assert after the wait shows local
        // playback is paused.
        chooser.performItemClick(chooser.getChildAt(row), row, chooser.adapter.getItemId(row))
        until { tv.itemStatus().playbackState == MediaItemStatus.PLAYBACK_STATE_PLAYING }
        assertEquals(media.url("/hls/plain/index.m3u8"), tv.itemUri().toString())
        assertFalse(player().playWhenReady)
        assertEquals("已连接投屏设备", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun doubleTapAtTheEdgesSeeksTenSecondsWithinTheMedia() {
        open(startSeconds = 3L)
        playing()
        player().pause()
        // From about 3 s, a left double tap goes back 10 s and stops at 0. A right double tap goes
        // forward 10 s and stops at the duration, with 10 ms of slack.
        doubleTap(0.1f, 0.5f)
        assertEquals(0L, player().currentPosition)
        doubleTap(0.9f, 0.5f)
        assertTrue(player().currentPosition >= player().duration - 10L)
    }

    @Test
    fun horizontalDragSeeksOnRelease() {
        open(startSeconds = 2L)
        playing()
        player().pause()
        val start = player().currentPosition
        drag(0.2f, 0.5f, 0.45f to 0.5f, 0.6f to 0.5f)
        // Two fifths of the width are two fifths of the media.
        assertTrue(Math.abs(start + player().duration * 2 / 5 - player().currentPosition) <= 100L)
    }

    @Test
    fun verticalDragsSetBrightnessOnTheLeftAndVolumeOnTheRight() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        open()
        playing()
        // A left-side drag from 0.7 to 0.45, a quarter of the height, sets the window brightness,
        // which the test expects to be 0.75.
        drag(0.2f, 0.7f, 0.2f to 0.6f, 0.2f to 0.45f)
        assertEquals(0.75f, activity.window.attributes.screenBrightness, 0.02f)
        // A drag up a quarter of the height adds three quarters of the volume.
        drag(0.8f, 0.7f, 0.8f to 0.55f, 0.8f to 0.45f)
        // Volume starts at 0, so a maximum of 15 would give (15 × 0.75).toInt() = 11.
        assertEquals((audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.75f).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun longPressSpeedsUpAndADragUpLocksTheSpeedUntilCancelled() {
        open()
        playing()
        drag(0.5f, 0.6f, holdMs = 700L)
        // A hold without movement leaves the speed at 1 once the finger lifts.
        assertEquals(1f, player().playbackParameters.speed)
        // Moving up during the hold locks 2x, which stays after the lift until cancelled.
        drag(0.5f, 0.6f, 0.5f to 0.4f, holdMs = 700L)
        assertEquals(2f, player().playbackParameters.speed)
        assertTrue(shows("2.0x 倍速中"))
        click("取消")
        assertEquals(1f, player().playbackParameters.speed)
    }

    @Test
    fun longPressAtTheLeftEdgeRewinds() {
        open(startSeconds = 6L)
        playing()
        val root = activity.window.decorView
        val now = SystemClock.uptimeMillis()
        // Pressed at 10 % of the width and held for 1 s of looper time. The position is read
        // before the lift, and from 6 s it must be under 5 s.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.width * 0.1f, root.height * 0.5f, 0))
        idle(1_000L)
        assertTrue(shows("长按快退中"))
        val rewound = player().currentPosition
        root.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, root.width * 0.1f, root.height * 0.5f, 0))
        assertTrue("at $rewound", rewound < 5_000L)
    }

    @Test
    fun speedPanelSetsThePlaybackSpeed() {
        open()
        playing()
        click("倍速")
        assertTrue(shows("倍速设置"))
        click("1.5x")
        assertEquals(1.5f, player().playbackParameters.speed)
        click("关闭")
        assertFalse(shows("倍速设置"))
        assertTrue(shows("1.5x"))
    }

    @Test
    fun pictureFitCyclesThroughTheModes() {
        open()
        playing()
        // The button shows the current mode, and clicking it moves on: FIT to ZOOM, ZOOM to FILL,
        // STRETCH back to FIT.
        click(FilmPictureMode.FIT.label)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView()!!.resizeMode)
        click(FilmPictureMode.ZOOM.label)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView()!!.resizeMode)
        click(FilmPictureMode.STRETCH.label)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView()!!.resizeMode)
    }

    @Test
    fun enhancementCannotBeTurnedOnForVideoItMayNotFilter() {
        open()
        playing()
        click("画质")
        assertTrue(shows("画质设置"))
        val toggle = nodes().first { FilmEnhancementSettingKt.FILM_ENHANCEMENT_LABEL in it.label() }
        assertNotNull(toggle)
        // The stand-in stream has no picture the filter may work on, so the switch stays off.
        val switch = nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        assertTrue(switch.config.getOrNull(SemanticsProperties.Disabled) != null)
    }

    @Test
    fun orientationToggleSwitchesBetweenLandscapeAndPortrait() {
        open(portrait = true)
        playing()
        // The portrait extra starts the activity in portrait, and the orientation buttons switch
        // back and forth.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        click("全屏")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        click("竖屏")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun shareOpensASendChooser() {
        open()
        playing()
        click("分享")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("正在观看《山河故人》", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun backFinishesAndLeavingReportsTheProgress() {
        // Syncs a signed-in session, so the activity has credentials for the progress upload.
        RuntimeClientSession.INSTANCE.sync(app, "signed-in-token", "device-0123456789abcdef")
        open(startSeconds = 5L)
        playing()
        click("返回")
        assertTrue(activity.isFinishing)
        // The test tears the activity down itself, so the upload on leaving happens inside the
        // test.
        run.pause().stop().destroy()
        until { api.requests.any { it.path == "/api/v1/me/progress/batch" } }
        val sent = JSONObject(api.requests.first { it.path == "/api/v1/me/progress/batch" }.body).toString()
        assertTrue(sent, sent.contains("\"work_id\":42") && sent.contains("\"episode_key\":\"ep-2\"") && sent.contains("\"line_key\":\"line-a\""))
    }

    @Test
    fun aDecoderFailureIsRetriedOnceThenShownWithRetry() {
        // Counts how many times a decoder instance was configured.
        var configured = 0
        // Registers an AAC decoder with Robolectric's codec list, so ExoPlayer picks it for the
        // stream's audio.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("jp.test.aac")
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1))
                        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = 2; level = 1 }))
                        .build(),
                )
                .build(),
        )
        ShadowMediaCodec.addDecoder(
            "jp.test.aac",
            ShadowMediaCodec.CodecConfig(
                1024,
                4096,
                object : ShadowMediaCodec.CodecConfig.Codec {
                    // Every buffer throws, so each configured decoder fails on its first input.
                    override fun process(input: ByteBuffer, output: ByteBuffer) = throw IllegalStateException("decoder broke")

                    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                        configured++
                    }
                },
            ),
        )
        open()
        until { shows(PLAYER_LOAD_FAILED) }
        // The first failure was retried with a new decoder; the second one is shown.
        assertEquals(2, configured)
        assertTrue(shows("重试"))
    }

    @Test
    fun aLoadFailureShowsTheMessageAndRetryLoadsAgain() {
        // Without the access file, resolution fails. That path gets 60 s instead of the default 15
        // s.
        File(data, "api/v1/media/access.json").delete()
        open()
        until(60_000L) { shows(PLAYER_LOAD_FAILED) }
        // The answer is restored with another clip before retrying, so the retry resolves afresh.
        serveMedia("/movie.mp4")
        click("重试")
        playing()
        assertFalse(shows(PLAYER_LOAD_FAILED))
    }

    @Test
    fun keepAliveIsHeldOnStopAndReleasedOnResumeAndDestroy() {
        open()
        // The stream is resolved first: a resolution still under way when the test ends resumes on
        // Compose's dispatcher after the looper was reset, and that dispatcher then stalls for good.
        playing()
        val application = shadowOf(app)
        // Stopping the activity starts the keep-alive service. Resuming stops it, and destroying
        // stops it again.
        run.pause().stop()
        assertEquals(PluginPlaybackKeepAlive.SERVICE_CLASS_NAME, application.nextStartedService.component!!.className)
        run.restart().resume()
        assertEquals(PluginPlaybackKeepAlive.SERVICE_CLASS_NAME, application.nextStoppedService.component!!.className)
        run.pause().stop().destroy()
        assertNotNull(application.nextStoppedService)
    }
}
