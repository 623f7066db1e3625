package com.jp.runtime.shorts

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShortsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun launch(vararg extras: Pair<String, String>): ShortsActivity {
        val root = File(context.filesDir, "web").apply { mkdirs() }
        val intent = Intent(context, ShortsActivity::class.java)
            .putExtra("jp.releaseSetId", "rs-1")
            .putExtra("jp.webBundleVersion", "1.0.0")
            .putExtra("jp.webRootPath", root.path)
            .putExtra("jp.webHealthProofPath", File(context.filesDir, "health.json").path)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(ShortsActivity::class.java, intent).setup().get()
    }

    private fun nodes(activity: ShortsActivity): List<SemanticsNode> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val root = (content.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
        return generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    }

    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    private fun waitFor(activity: ShortsActivity, label: String): SemanticsNode {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            nodes(activity).firstOrNull { text(it) == label }?.let { return it }
            check(System.currentTimeMillis() < end) { "no $label in ${nodes(activity).mapNotNull(::text)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    @Test
    fun aFailedFeedLoadShowsRetry() {
        val activity = launch("workId" to "abc")
        val retry = waitFor(activity, "短剧暂时无法加载")
        assertNotNull(retry.config.getOrNull(SemanticsActions.OnClick))
    }
}
