package com.jp.runtime.shell

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.mediarouter.media.MediaRouter
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.jp.bootstrap.JpHostServices
import com.jp.bootstrap.MainActivity
import com.jp.bootstrap.internal.DownloadManagerHolder
import com.jp.runtime.web.TrustedLocalWebRuntime
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The page's end of the shell's web-message bridge: [start] starts the program from the launcher intent and follows
 * it to the ShellActivity it opens; [send] passes a command through the real web-message path and waits for its
 * answer; the answers and events the page gets are kept in [messages]. [close] ends the screens and the process-wide
 * parts the program started. The whole program runs in a JVM of its own per test class (pom.xml's download-jobs).
 */
class ShellPage : JavaScriptReplyProxy(), AutoCloseable {
    private val app get() = RuntimeEnvironment.getApplication()
    lateinit var shell: ShellActivity
    val messages = mutableListOf<JSONObject>()
    val screens = mutableListOf<ActivityController<out Activity>>()
    private var next = 0

    override fun postMessage(message: String) {
        messages += JSONObject(message)
    }

    override fun postMessage(arrayBuffer: ByteArray) = postMessage(String(arrayBuffer))

    fun start(): ShellActivity {
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setup().also(screens::add)
        while (true) {
            val next = await { shadowOf(app).nextStartedActivity }
            val activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                .setup().also(screens::add).get()
            if (activity is ShellActivity) return activity.also { shell = it }
        }
    }

    /** Sends the command and returns its answer, which must be ok. */
    fun send(method: String, params: JSONObject = JSONObject()): JSONObject {
        val id = "m${next++}"
        TrustedLocalWebRuntime.handleWebMessage(
            shell.webRuntime, shell.webRuntime.webView,
            WebMessageCompat(JSONObject().put("id", id).put("method", method).put("params", params).toString()),
            Uri.parse("https://appassets.androidplatform.net"), true, this,
        )
        return await { messages.firstOrNull { it.optString("id") == id } }.also { assertTrue(it.toString(), it.getBoolean("ok")) }
    }

    /** The details of the events of the name the page got so far. */
    fun events(name: String) = messages.filter { it.optString("event") == name }.map { it.getJSONObject("detail") }

    /** Waits for the first event of the name, after the first [after] of them, that matches. */
    fun event(name: String, after: Int = 0, match: (JSONObject) -> Boolean = { true }) =
        await { events(name).drop(after).firstOrNull(match) }

    /** Runs the main looper (advancing the clock) until found gives a value, for up to 60 s. */
    fun <T : Any> await(found: () -> T?): T {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            found()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out; the page got ${messages.takeLast(5)}")
    }

    override fun close() {
        screens.reversed().filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        // The shell's cast gateway started the process-wide media router.
        MediaRouter.resetGlobalRouter()
        // Compose's frame clock and UI dispatcher outlive the test: their queued frames run before the looper is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        DownloadManagerHolder.hostContext = null
        JpHostServices::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
    }
}
