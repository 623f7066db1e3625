/*
 * Drives TrustedLocalWebRuntime inside a Robolectric Activity. setUp copies an index.html into a
 * release folder under filesDir and builds a WebRuntimeIdentity pointing at that folder, a
 * health-proof file and an update-status file. It also points the API endpoint at a local
 * ApiServer. The inner Page acts as the web page: it posts JSON commands shaped {id, method,
 * params} through handleWebMessage and collects every reply posted back. Commands the runtime
 * passes on to the host are gathered in commands. Replies arrive asynchronously, so await idles
 * the main looper between polls.
 */
package com.jp.runtime.web

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.jp.runtime.contract.WebRuntimeHealthProof
import com.jp.runtime.contract.WebRuntimeIdentity
import com.jp.stubs.ApiServer
import com.jp.stubs.MediaServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.Base64

/**
 * TrustedLocalWebRuntime in a plain activity, with the page's side driven through the web-message
 * path (handleWebMessage), the way the WebView's listener hands page messages over.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrustedLocalWebRuntimeTest {
    @get:Rule val temp = TemporaryFolder()
    private lateinit var activity: Activity
    private lateinit var data: File
    private lateinit var api: ApiServer
    private lateinit var identity: WebRuntimeIdentity
    private lateinit var runtime: TrustedLocalWebRuntime
    private lateinit var page: Page
    private val commands = mutableListOf<NativeWebCommand>()

    /** The page's end of the bridge: what it sends, and the replies and events it gets. */
    private inner class Page : JavaScriptReplyProxy() {
        // Every reply and event posted to the page, in arrival order, parsed as JSON.
        val messages = mutableListOf<JSONObject>()
        // Ids run m0, m1 and so on, so each reply can be matched to the one command that produced
        // it.
        private var nextId = 0

        override fun postMessage(message: String) {
            messages += JSONObject(message)
        }

        // The byte form is decoded as UTF-8 and handled like a string message.
        override fun postMessage(arrayBuffer: ByteArray) = postMessage(String(arrayBuffer))

        // By default a message comes from the runtime's own asset origin in the main frame. Tests
        // override origin or mainFrame to check refusals.
        fun post(raw: String, origin: String = "https://appassets.androidplatform.net", mainFrame: Boolean = true) =
            TrustedLocalWebRuntime.handleWebMessage(runtime, runtime.webView, WebMessageCompat(raw), Uri.parse(origin), mainFrame, this)

        /** Sends a command and waits for its reply. */
        fun send(method: String, params: JSONObject = JSONObject()): JSONObject {
            val id = "m${nextId++}"
            post(JSONObject().put("id", id).put("method", method).put("params", params).toString())
            return await { messages.firstOrNull { it.optString("id") == id } }
        }

        // Fails unless ok is true, then returns the result object; error below does the reverse
        // and returns the error code.
        fun result(method: String, params: JSONObject = JSONObject()): JSONObject =
            send(method, params).also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("result")

        fun error(method: String, params: JSONObject = JSONObject()): String =
            send(method, params).also { assertFalse(it.toString(), it.getBoolean("ok")) }.getString("error")
    }

    /**
     * The main looper is idled before each check so posted replies are delivered. The loop sleeps
     * 20 ms between rounds and fails after 60 s. It returns the first non-null value.
     */
    private fun <T : Any> await(found: () -> T?): T {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The folder name rel-1 matches the release id given to the identity. index.html is read
        // relative to the working directory.
        val root = File(activity.filesDir, "runtime-releases/slots/a/rel-1/web").apply { mkdirs() }
        File("stubs/web-bundle/index.html").copyTo(File(root, "index.html"))
        val external = activity.getExternalFilesDir(null)!!
        // The arguments are, in order: release id, web id, web root, health-proof path, external
        // files dir and update-status path.
        identity = WebRuntimeIdentity(
            "rel-1",
            "web-1",
            root.path,
            File(activity.filesDir, "web-health.bin").path,
            external.path,
            File(external, "jp-runtime-update-status.json").path,
        )
        // The third argument is the host command sink; it only records commands.
        runtime = TrustedLocalWebRuntime(activity, identity, { commands += it })
        page = Page()
        data = temp.newFolder()
        api = ApiServer(0, data)
        api.pointEndpoint(activity)
    }

    @After
    fun tearDown() {
        runtime.destroy()
        api.close()
    }

    private fun serve(path: String, body: String, headers: String? = null) {
        val file = File(data, path.removePrefix("/") + ".json").apply { parentFile!!.mkdirs() }
        file.writeText(body)
        // Optional raw header lines for the response go in a sibling <path>.headers file.
        headers?.let { File(data, path.removePrefix("/") + ".headers").writeText(it) }
    }

    @Test
    fun pageIsServedFromTheReleaseAndItsReadyWritesTheHealthProof() {
        runtime.show(WebRoute.HOME, emptyMap())
        val url = shadowOf(runtime.webView).lastLoadedUrl
        // The page is loaded from the asset origin, with the route given in the fragment.
        assertEquals("https://appassets.androidplatform.net/runtime/index.html#/home", url)
        // Intercepting the page's own URL must return the bytes of the file copied into the
        // release.
        val served = shadowOf(runtime.webView).webViewClient.shouldInterceptRequest(runtime.webView, request(url))
        assertEquals(File("stubs/web-bundle/index.html").readText(), served!!.data.readBytes().decodeToString())

        assertEquals(JSONObject().toString(), page.result("app.ready").toString())
        // app.ready replies with an empty result and leaves a health proof matching release rel-1
        // and web id web-1.
        assertTrue(WebRuntimeHealthProof.matches(File(identity.healthProofPath), "rel-1", "web-1"))

        page.result("adult.policy", JSONObject().put("enabled", true))
        // adult.policy is forwarded to the host as exactly one command, with its params intact.
        assertEquals("adult.policy", commands.single().method)
        assertTrue(commands.single().params.getBoolean("enabled"))
    }

    @Test
    fun updateStatusIsReadFromTheHostStatusFile() {
        // The page's update.status result comes from the JSON written at runtimeUpdateStatusPath.
        File(identity.runtimeUpdateStatusPath!!).writeText("""{"phase":"downloading","message":"","updated_at":1}""")
        assertEquals("downloading", page.result("update.status").getString("phase"))
    }

    @Test
    fun apiProxyReturnsStatusFilteredHeadersAndBody() {
        // The response carries two headers: Set-Cookie, which the proxy must drop, and X-Total,
        // which must pass through.
        serve("/api/v1/home", """{"rows":[1,2]}""", "Set-Cookie: s=1\nX-Total: 2\n")
        val origin = page.result("api.origin").getString("origin")
        assertEquals(api.origin(), origin)

        val response = page.result(
            "api.request",
            JSONObject().put("origin", origin).put("path", "/api/v1/home?page=1")
                .put("headers", JSONObject().put("Accept-Language", "zh-CN")),
        )

        assertEquals(200, response.getInt("status"))
        assertEquals("""{"rows":[1,2]}""", response.getString("body"))
        val headers = response.getJSONObject("headers")
        assertEquals("2", headers.getString("X-Total"))
        // 14 is the byte length of {"rows":[1,2]}.
        assertEquals("14", headers.getString("Content-Length"))
        // Set-Cookie is filtered out, and so is Connection, whether or not the server sent it.
        assertFalse(headers.has("Set-Cookie") || headers.has("Connection"))
        val seen = api.requests.single { it.path.startsWith("/api/v1/home") }
        assertEquals("GET /api/v1/home?page=1", "${seen.method} ${seen.path}")
        // Request headers from the page reach the server, and the query string is kept in the
        // path.
        assertEquals("zh-CN", seen.headers["Accept-Language"])
    }

    @Test
    fun apiProxyRefusesDotSegmentsHopByHopHeadersOversizedBodiesAndOriginsNotIssued() {
        val origin = page.result("api.origin").getString("origin")
        fun call(path: String) = JSONObject().put("origin", origin).put("path", path)

        // A path with ".." segments is refused before any request is made.
        assertEquals("api_path_invalid", page.error("api.request", call("/api/v1/a/../../secret")))
        assertEquals(
            "api_header_invalid",
            page.error("api.request", call("/api/v1/home").put("headers", JSONObject().put("Connection", "close"))),
        )
        // The body is one byte over MAX_REQUEST_BYTES, base64-encoded as the page would send it.
        val oversized = Base64.getEncoder().encodeToString(ByteArray(PreparedApiTransport.MAX_REQUEST_BYTES + 1))
        assertEquals(
            "api_body_too_large",
            page.error("api.request", call("/api/v1/home").put("method", "POST").put("bodyBase64", oversized)),
        )
        assertEquals(
            "api_origin_not_issued",
            page.error("api.request", call("/api/v1/home").put("origin", "https://127.0.0.2:9")),
        )
        // A new origin is only checked for the server's clock (GET /api/v1/status); no call went out.
        assertTrue(api.requests.toString(), api.requests.all { it.path == "/api/v1/status" })
    }

    @Test
    fun sessionSyncStoresTokenAndQueuedProgressIsFlushedThenClearedOnSignOut() {
        val session = activity.getSharedPreferences("jp-runtime-client-session", Context.MODE_PRIVATE)
        val outbox = activity.getSharedPreferences("jp-runtime-progress-outbox", Context.MODE_PRIVATE)
        serve("/api/v1/me/progress/batch", """{"accepted":1}""")
        // The device id must pass the runtime's check, which the short id in the refusal test
        // fails.
        page.result("session.sync", JSONObject().put("deviceId", "web-device-0000000001").put("accessToken", "token-1"))
        assertEquals("web-device-0000000001", session.getString("device-id", null))
        assertEquals("token-1", session.getString("access-token", null))

        // Enqueuing starts a batch upload in the background; await polls the request log for it.
        RuntimeProgressReporter.INSTANCE.enqueue(activity, RuntimePlaybackProgress(42, "e1", 1, null, 30, 1200, false))
        val batch = await { api.requests.firstOrNull { it.path == "/api/v1/me/progress/batch" } }
        assertEquals("Bearer token-1", batch.headers["Authorization"])
        val item = JSONObject(batch.body).getJSONArray("items").getJSONObject(0)
        assertEquals(42, item.getInt("work_id"))
        assertEquals("e1", item.getString("episode_key"))
        assertEquals(30, item.getInt("position_seconds"))
        // takeIf turns false into null, so await keeps polling until the outbox is empty after the
        // batch is accepted.
        await { outbox.all.isEmpty().takeIf { it } }

        // With the batch file deleted the server answers 404, so the next item stays queued.
        File(data, "api/v1/me/progress/batch.json").delete()
        RuntimeProgressReporter.INSTANCE.enqueue(activity, RuntimePlaybackProgress(42, "e2", 2, null, 5, 1200, false))
        await { api.requests.firstOrNull { it.status == 404 } }
        // The queued entry is keyed as work:episode key:index, here 42:e2:2.
        assertEquals(setOf("42:e2:2"), outbox.all.keys)

        // A null access token signs out: the token is removed and the progress outbox is emptied.
        page.result("session.sync", JSONObject().put("deviceId", "web-device-0000000001").put("accessToken", JSONObject.NULL))
        assertNull(session.getString("access-token", null))
        assertTrue(outbox.all.isEmpty())
    }

    @Test
    fun mediaProbeMeasuresAnHlsPlaylistAndAnMp4FromTheMediaServer() {
        MediaServer.start().use { media ->
            val hls = page.result("media.probe", JSONObject().put("url", media.url("/hls/plain/index.m3u8")).put("hls", true))
            assertEquals("hls_segment", hls.getString("sample_kind"))
            // For HLS the probe reads the first segment, so bytes_read equals the size of seg0.ts.
            assertEquals(media.size("/hls/plain/seg0.ts").toLong(), hls.getLong("bytes_read"))
            val mp4 = page.result("media.probe", JSONObject().put("url", media.url("/movie.mp4")))
            assertEquals("file", mp4.getString("sample_kind"))
            // For a plain file at most 524,288 bytes are read, or the whole file if it is smaller.
            assertEquals(minOf(media.size("/movie.mp4"), 524_288).toLong(), mp4.getLong("bytes_read"))
            assertTrue(mp4.getLong("bytes_per_second") > 0)
        }
    }

    @Test
    fun aCrashIsWrittenAndItsReportConsumedOnce() {
        // The exception is thrown on a separate thread and joined, so the report exists before the
        // page asks for it.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val report = page.result("crash.consume").getJSONObject("report")
        assertEquals("native_crash", report.getString("type"))
        assertEquals("IllegalStateException", report.getString("code"))
        assertTrue(report.getJSONObject("context").getString("stack").contains("boom"))
        // A second consume finds nothing: the report is removed once it has been read.
        assertTrue(page.result("crash.consume").isNull("report"))
    }

    @Test
    fun messagesOutsideTheRuntimeFrameOrWithoutMethodOrWithBadSessionsAreRefused() {
        // Neither a foreign origin nor a subframe gets a reply; the last check below shows ids x
        // and y were never answered.
        page.post("""{"id":"x","method":"app.exit"}""", origin = "https://example.com")
        page.post("""{"id":"y","method":"app.exit"}""", mainFrame = false)
        // An empty method is reported as invalid_command rather than being dropped.
        assertEquals("invalid_command", page.error("", JSONObject()))
        assertEquals("invalid_device_id", page.error("session.sync", JSONObject().put("deviceId", "short")))
        assertTrue(commands.isEmpty())
        assertTrue(page.messages.none { it.optString("id") in setOf("x", "y") })
    }

    @Test
    fun theRuntimePageGetsTheCameraOnceTheSystemGrantsIt() {
        val asked = mutableListOf<String>()
        runtime.destroy()
        // The runtime is rebuilt with a fourth argument that records which system permissions it
        // asks for.
        runtime = TrustedLocalWebRuntime(activity, identity, { commands += it }, { asked += it })
        val fromPage = CameraRequest("https://appassets.androidplatform.net")
        val fromElsewhere = CameraRequest("https://example.com")
        val chrome = shadowOf(runtime.webView).webChromeClient

        chrome.onPermissionRequest(fromPage)
        chrome.onPermissionRequest(fromElsewhere)
        // The main looper is idled so the permission prompt is issued before the grant result
        // arrives.
        shadowOf(Looper.getMainLooper()).idle()
        runtime.onCameraPermissionResult(true)

        // Only one system request is made, even though two pages asked.
        assertEquals(listOf(Manifest.permission.CAMERA), asked)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), fromPage.granted)
        // The foreign origin is denied without a system prompt.
        assertTrue(fromElsewhere.denied)
    }

    /**
     * A PermissionRequest for video capture from a fixed origin that records whether it was
     * granted or denied.
     */
    private class CameraRequest(private val origin: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<out String>) {
            granted = resources.toList()
        }
        override fun deny() {
            denied = true
        }
    }

    /**
     * A minimal main-frame GET request with no headers, enough for shouldInterceptRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
