/*
 * Exercises RuntimeEncryptedApiClient's static get and post against a local ApiServer reached
 * through the endpoint the app is pointed at. The first call enrols the device, and later calls
 * reuse that enrolment. A 401 caused by clock skew or by an unknown device gets one retry. Any
 * other failing status surfaces as an IllegalStateException whose message carries the status.
 * Responses come from JSON files written under the server's data folder, and assertions read the
 * server's request log by exact path.
 */
package com.jp.runtime.web

import android.app.Application
import com.jp.stubs.ApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** RuntimeEncryptedApiClient against the stand-in API server, reached through the host's endpoint provider. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RuntimeEncryptedApiClientTest {
    @get:Rule val temp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        data = temp.newFolder()
        server = ApiServer(0, data)
        server.pointEndpoint(context)
    }

    @After
    fun tearDown() = server.close()

    private fun serve(path: String, body: String) =
        File(data, path.removePrefix("/") + ".json").apply { parentFile!!.mkdirs() }.writeText(body)

    /**
     * The match is on the exact path, so a request with a query string would not be included.
     */
    private fun signed(path: String) = server.requests.filter { it.path == path }

    @Test
    fun enrolsThenSendsEncryptedGetAndPost() {
        serve("/api/v1/shorts/42/context", """{"work":{"id":42,"title":"短剧"}}""")
        serve("/api/v1/media/access", """{"url":"https://media.example/42/1.m3u8","episode_index":1}""")

        val context42 = RuntimeEncryptedApiClient.get(context, "/api/v1/shorts/42/context")
        val access = RuntimeEncryptedApiClient.post(
            context,
            "/api/v1/media/access",
            JSONObject().put("work_id", 42).put("episode_index", 1),
        )

        assertEquals("短剧", context42.getJSONObject("work").getString("title"))
        assertEquals("https://media.example/42/1.m3u8", access.getString("url"))
        // Two calls produce exactly one enrolment. The request's string form is "METHOD path ->
        // status".
        assertEquals(listOf("POST /api/v1/runtime/devices:enroll -> 201"), signed("/api/v1/runtime/devices:enroll").map(Any::toString))
        val post = signed("/api/v1/media/access").single()
        assertEquals(42, JSONObject(post.body).getInt("work_id"))
        // The server reads work_id back as JSON, while the request is sent with the encrypted
        // content type.
        assertEquals("application/vnd.jp.encrypted+json", post.headers["Content-Type"])
    }

    @Test
    fun clockAndCredentialRefusalsAreEachRetriedOnce() {
        serve("/api/v1/works/7/episodes/1/danmaku", """{"items":[]}""")
        RuntimeEncryptedApiClient.get(context, "/api/v1/works/7/episodes/1/danmaku")

        // With the server clock an hour off, the first attempt is refused with 401 and the single
        // retry succeeds.
        server.clockSkewSeconds = 3_600
        RuntimeEncryptedApiClient.get(context, "/api/v1/works/7/episodes/1/danmaku")
        // Once the server forgets the device, the call is refused, the client enrols again and
        // retries, which makes the second enrolment counted below.
        server.forgetDevices()
        RuntimeEncryptedApiClient.get(context, "/api/v1/works/7/episodes/1/danmaku")

        // Traced: the plain call gives 200, the skewed call gives 401 then 200, and the
        // forgotten-device call gives 401 then 200.
        assertEquals(
            listOf(200, 401, 200, 401, 200),
            signed("/api/v1/works/7/episodes/1/danmaku").map { it.status },
        )
        assertEquals(2, signed("/api/v1/runtime/devices:enroll").size)
    }

    @Test
    fun nonSuccessStatusSurfacesAsNativeApiStatus() {
        val error = assertThrows(IllegalStateException::class.java) {
            // No file is served for this path, so the server answers 404, which becomes the
            // message native_api_404.
            RuntimeEncryptedApiClient.get(context, "/api/v1/works/404/episodes/1/danmaku")
        }
        assertEquals("native_api_404", error.message)
    }
}
