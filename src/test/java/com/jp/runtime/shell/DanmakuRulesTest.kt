/*
 * Pins the rules the danmaku overlay rests on, without any network. The timeline tests tick at a
 * 1000 px width over three lanes, with each character measuring 10 px. The feed tests inject every
 * endpoint and a settable clock through the private Feed class, which records each call in asked
 * so the order and set of fetches can be asserted. The remaining tests cover the feed store's
 * retention, text cleaning, parsing of both comment formats, segment windows, external URLs, gzip
 * limits, merging of own cues and frame delays. runBlocking drives the suspending feed read.
 */
package com.jp.runtime.shell

import android.app.Application
import com.jp.runtime.shell.PlayerDanmakuContentKt.danmakuPlainText
import com.jp.runtime.shell.PlayerDanmakuContentKt.danmakuSegmentWindow
import com.jp.runtime.shell.PlayerDanmakuContentKt.decodeDanmakuBody
import com.jp.runtime.shell.PlayerDanmakuContentKt.externalDanmakuUrl
import com.jp.runtime.shell.PlayerDanmakuContentKt.parseExternalDanmaku
import com.jp.runtime.shell.PlayerDanmakuContentKt.parsePlayerDanmakuComments
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/** The timeline, feed and content rules the danmaku overlay rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DanmakuRulesTest {
    /**
     * Passes timeMs in two places and false last; the default text c plus the time keeps texts
     * unique, which matters because lanes keys its map by text.
     */
    private fun cue(timeMs: Int, mode: String = "scroll", text: String = "c$timeMs", own: Boolean = false) =
        PlayerDanmakuCue(timeMs, mode, "#FFFFFF", text, own, timeMs, false)

    /**
     * 10 px per character makes widths predictable; for example, c1 measures 20 px.
     */
    private val measure: (String) -> Float = { it.length * 10f }

    /**
     * Ticks at the given time and returns each active cue's text mapped to its lane, so a missing
     * key means the cue is not on screen.
     */
    private fun DanmakuTimeline.lanes(timeMs: Long, look: DanmakuLook = DanmakuLook(), lanes: Int = 3): Map<String, Int> {
        tick(timeMs, 1000f, lanes, look, measure)
        return active.associate { it.cue.text to it.lane }
    }

    @Test
    fun timelineLanesAntiOverlapAndPriority() {
        val crowd = (1..4).map { cue(0, text = "c$it") }
        val timeline = DanmakuTimeline().apply { replace(crowd) }
        // Three lanes hold c1 to c3; c4 finds no lane while anti-overlap is on, so it is absent
        // from the map.
        assertEquals(mapOf("c1" to 0, "c2" to 1, "c3" to 2), timeline.lanes(0))
        // The viewer's own cue finds no free lane and takes the first one of lower priority.
        timeline.replace(crowd + cue(100, text = "mine", own = true))
        assertEquals(mapOf("c2" to 1, "c3" to 2, "mine" to 0), timeline.lanes(100))
        // Without anti-overlap the fourth is stacked on lane cursor % lanes.
        val stacked = DanmakuTimeline().apply { replace(crowd) }
        assertEquals(1, stacked.lanes(0, DanmakuLook(antiOverlap = false))["c4"])
        // At one time the viewer's cue goes first; bottom cues fill from the last lane; a switched-off
        // mode hides others' cues, not the viewer's.
        val modes = DanmakuTimeline().apply {
            replace(listOf(cue(0, "bottom", "b"), cue(0, "top", "t"), cue(0, text = "s"), cue(0, text = "own", own = true)))
        }
        assertEquals(mapOf("own" to 0, "t" to 1, "b" to 2), modes.lanes(0, DanmakuLook(scroll = false)))
    }

    @Test
    fun timelineExpiryReplaceAndSeeks() {
        val timeline = DanmakuTimeline().apply { replace(listOf(cue(0, "top", "t"), cue(0, text = "s"), cue(6_000, text = "later"))) }
        assertEquals(setOf("t", "s"), timeline.lanes(0).keys)
        // Fixed cues stay 4 s whatever the speed; scroll cues take the speed (10 s) to cross.
        (1..3).forEach { timeline.lanes(it * 1_000L) }
        // At 4000 ms the top cue from 0 has reached its 4 s limit, while the scroll cue still has
        // part of its 10 s crossing left, so only s remains.
        assertEquals(setOf("s"), timeline.lanes(4_000).keys)
        // A cue added behind the current time by a new list is shown once, the others not again.
        timeline.replace(listOf(cue(0, "top", "t"), cue(0, text = "s"), cue(3_500, "top", "new"), cue(6_000, text = "later")))
        // new starts at 3500, before the current 4500, yet appears; t, which had already expired,
        // does not come back.
        assertEquals(setOf("s", "new"), timeline.lanes(4_500).keys)
        assertEquals(setOf("s", "new"), timeline.lanes(5_000).keys)
        // A jump forward rebuilds from the cues still on screen at the new time.
        assertEquals(setOf("later"), timeline.lanes(12_000).keys)
        // Seeking back brings back what was on screen there.
        assertEquals(setOf("t", "s"), timeline.lanes(1_000).keys)
        // After the seek back to 1000, the next cue due is new at 3500.
        assertEquals(3_500L, timeline.nextTimeMs())
    }

    /** A feed over injected endpoints and a clock the test moves. */
    private class Feed(source: JSONObject?, segmentsOk: Boolean = true, includeExternal: Boolean = true) {
        var now = 0L
        var source: JSONObject? = source
        /**
         * Records each endpoint call in order: source, manifest, a segment's last path part, or an
         * external URL.
         */
        val asked: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        /**
         * With segmentsOk false only segment 1 throws, which gives the partial load that the retry
         * test builds on.
         */
        var failing = if (segmentsOk) emptySet() else setOf("/api/v1/d/segments/1")
        var externals = mapOf<String, List<PlayerDanmakuCue>>()
        /**
         * The manifest lists segments 0 to 5 plus one absolute URL that also ends in 1. Each
         * segment yields one cue at minute * 60000 + 500 ms, named m followed by the minute.
         */
        val feed = PlayerDanmakuFeed(
            source = { asked += "source"; this.source },
            manifest = {
                asked += "manifest"
                JSONObject().put("segments", JSONArray((0..5).map { JSONObject().put("url", "/api/v1/d/segments/$it") } +
                    JSONObject().put("url", "https://cdn.example/segments/1")))
            },
            segment = { url ->
                asked += url.substringAfterLast('/')
                if (url in failing) error("down")
                val minute = url.substringAfterLast('/').toInt()
                listOf(PlayerDanmakuCue(minute * 60_000 + 500, "scroll", "#FFFFFF", "m$minute", false, 0, true))
            },
            external = { url -> asked += url; externals[url].orEmpty() },
            nowMs = { now },
            includeExternal = includeExternal,
        )

        /**
         * Runs the suspending read to completion and keeps only the cue texts.
         */
        fun read(timeMs: Long) = runBlocking { feed.read(timeMs) }.map { it.text }
    }

    /**
     * Builds source comments whose text is c followed by the time, for example c1000.
     */
    private fun comments(vararg times: Int) =
        JSONArray(times.map { JSONObject().put("time_ms", it).put("mode", "scroll").put("color", "#FFFFFF").put("text", "c$it") })

    @Test
    fun feedLoadsTheSegmentsAroundTheMinuteAndRetriesFailures() {
        val feed = Feed(JSONObject().put("comments", comments(1_000, 200_000)), segmentsOk = false)
        // Minute 0 needs segments 0 and 1; the source's cues count from 10 s before to 120 s after.
        assertEquals(listOf("c1000", "m0"), feed.read(0))
        assertEquals(listOf("source", "manifest"), feed.asked.take(2))
        assertEquals(setOf("0", "1"), feed.asked.drop(2).toSet())
        // The failed segment makes the next refresh due 5 s later.
        assertEquals(5_000L, feed.feed.retryDelayMs())
        feed.failing = emptySet()
        feed.now = 5_000
        // At 5000 ms only the failed segment 1 is fetched again, not segment 0 or the source, as
        // the asked index checked below shows.
        assertEquals(listOf("c1000", "m0", "m1"), feed.read(0))
        // At 125 s (minute 2) segments 1..3 are kept: only 2 and 3 are loaded.
        assertEquals(listOf("c200000", "m1", "m2", "m3"), feed.read(125_000))
        assertEquals(listOf("1"), feed.asked.subList(4, 5))
        assertEquals(setOf("2", "3"), feed.asked.drop(5).toSet())
        assertNull("the source found segments and no external feed: no more refreshes", feed.feed.retryDelayMs())
    }

    @Test
    fun feedRefreshTimingAndExternalFeeds() {
        // A failed source is asked again after 5 s; retry_after_ms is held within 5..60 s. An external
        // feed without cues leaves the segments.
        val feed = Feed(null)
        feed.read(0)
        assertEquals(5_000L, feed.feed.retryDelayMs())
        feed.source = JSONObject().put("comments", comments(1_000)).put("retry_after_ms", 90_000)
            .put("external_endpoint", "https://x.example/d?u=").put("external_address", "a b")
        feed.now = 5_000
        assertEquals(listOf("c1000", "m0", "m1"), feed.read(0))
        assertEquals(60_000L, feed.feed.retryDelayMs())
        assertEquals(listOf("source", "https://x.example/d?u=a+b", "manifest"), feed.asked.drop(4))

        // Candidates: the first three are tried in turn, the first with cues wins and is kept 5 min.
        val scoped = Feed(
            JSONObject().put("comments", comments(1_000)).put(
                "external_candidates",
                JSONArray((1..4).map { JSONObject().put("endpoint", "https://e$it.example/{url}").put("address", "v") }),
            ),
        )
        // e1 has no cues and e2 has one, so the search stops at e2, and e3 and e4 are never asked.
        scoped.externals = mapOf("https://e2.example/v" to listOf(cue(2_000, text = "ext")), "https://e3.example/v" to listOf(cue(3_000)))
        assertEquals(listOf("c1000", "ext"), scoped.read(0))
        assertEquals(listOf("source", "https://e1.example/v", "https://e2.example/v"), scoped.asked)
        // Thirty seconds later the source is asked again, but the kept external result is reused
        // and no candidate is fetched.
        scoped.now = 30_000
        assertEquals(listOf("c1000", "ext"), scoped.read(0))
        assertEquals(listOf("source"), scoped.asked.drop(3))

        // With the external feed hidden neither candidates nor the manifest are asked.
        val hidden = Feed(scoped.source, includeExternal = false)
        assertEquals(listOf("c1000"), hidden.read(0))
        assertEquals(listOf("source"), hidden.asked)
    }

    @Test
    fun feedStoreKeepsTwoRecentFeedsWithCuesForTwoMinutes() {
        var now = 0L
        // The store reads the test's local now, which the test moves by hand.
        val store = PlayerDanmakuFeedStore { now }
        val made = Feed(JSONObject().put("comments", comments(1_000)))
        made.read(0)
        val key = DanmakuFeedKey(7, 1, null, true)
        // The first get runs its factory; the second returns the kept feed without calling a
        // factory that would throw.
        assertSame(made.feed, store.get(key) { made.feed })
        assertSame(made.feed, store.get(key) { error("kept") })
        // A feed that never got cues is made again.
        val empty = Feed(null).feed
        store.get(key.copy(episodeIndex = 2)) { empty }
        // empty never read any cues, so the store runs the factory again instead of returning it.
        assertNotSame(empty, store.get(key.copy(episodeIndex = 2)) { Feed(null).feed })
        // A third key, episode 3, pushes out the original key's feed, since only two are kept.
        store.get(key.copy(episodeIndex = 3)) { empty }
        assertNotSame("only two are kept", made.feed, store.get(key) { Feed(null).feed })
        now = 120_000
        assertNotSame(empty, store.get(key.copy(episodeIndex = 3)) { Feed(null).feed })
    }

    @Test
    fun contentIsCleanedParsedAndDecoded() {
        // Escaped and real markup are both removed, script content included, leaving one space
        // between hi and a and none at either end.
        assertEquals("hi a b", danmakuPlainText("  &amp;lt;b&amp;gt;hi<script>x</script><br>a&nbsp;b "))
        assertEquals(100, danmakuPlainText("长".repeat(300)).length)
        // Input past 4096 characters gives an empty string, whereas 300 characters are cut to 100.
        assertEquals("", danmakuPlainText("x".repeat(4_097)))

        // Of the five rows only the first survives. A named color, a time of 60000 s, the mode
        // left and a missing text each reject one row. right maps to scroll, 1.2345 s rounds to
        // 1235 ms, and the italic tag is stripped.
        val external = parseExternalDanmaku(
            """{"danmuku":[[1.2345,"right","#FF0000",0,"<i>右</i>"],[2,"top","red",0,"坏色"],[60000,"top","#FF0000",0,"太晚"],""" +
                """[3,"left","#FF0000",0,"坏类"],[4,"bottom","#00FF00",0]]}""",
        )
        assertEquals(listOf(PlayerDanmakuCue(1_235, "scroll", "#FF0000", "右", false, 1_235, false)), external)
        val many = JSONObject().put("danmuku", JSONArray((0 until 50_000).map { JSONArray(listOf(it % 100, "top", "#FFFFFF", 0, "d")) }))
        // 50000 valid rows yield 16667 cues, one third rounded up.
        assertEquals(16_667, parseExternalDanmaku(many.toString()).size)

        val comments = parsePlayerDanmakuComments(
            JSONArray("""[{"time_ms":5,"mode":"top","color":"#12","text":"t"},{"time_ms":6,"mode":"right","text":"r"},{"mode":"top","text":"n"}]"""),
        )
        // Only the first comment is kept, with its short color replaced by #FFFFFF; the other two
        // rows are dropped.
        assertEquals(listOf(PlayerDanmakuCue(5, "top", "#FFFFFF", "t", false, 5, true)), comments)

        // At 125000 ms (minute 2) the window keeps segments 1 to 3 matched by number, with a query
        // allowed; 2/x does not end in a number, and 0 and 4 fall outside the window.
        assertEquals(
            listOf("/s/segments/1", "/s/segments/3?v=1"),
            danmakuSegmentWindow(listOf("/s/segments/0", "/s/segments/1", "/s/segments/3?v=1", "/s/segments/4", "/s/segments/2/x"), 125_000),
        )
        // The endpoint is trimmed and {url} is replaced by the address, with the space encoded as
        // +; a blank address gives null.
        assertEquals("https://e.example/a+b?f=1", externalDanmakuUrl(" https://e.example/{url}?f=1 ", "a b"))
        assertNull(externalDanmakuUrl("https://e.example/", " "))

        fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
        // Gzip bodies are inflated and decoded as text; one byte over 8 MiB after inflation throws
        // IllegalStateException.
        assertEquals("[弹幕]", decodeDanmakuBody(gzip("[弹幕]".toByteArray())))
        assertThrows(IllegalStateException::class.java) { decodeDanmakuBody(gzip(ByteArray(8 * 1024 * 1024 + 1))) }
    }

    @Test
    fun ownCuesReplaceTheirEchoAndFramesWakeBeforeTheNextCue() {
        val own = PlayerDanmakuCue(12_400, "scroll", "#FFFFFF", "hi", true, 12_000, false)
        // The own cue replaces the scroll echo with the same text and time, while the top cue with
        // that text stays.
        assertEquals(listOf(own, cue(12_000, "top", "hi")), mergePlayerDanmaku(listOf(cue(12_000, text = "hi"), cue(12_000, "top", "hi")), listOf(own)))

        // With cues active the next frame is due at once. With none active and no next cue it
        // gives null. Otherwise it waits for the next cue, but at most 1000 ms here (10000 ms away
        // gives 1000). The wait is divided by speed, so 1200 ms at 2x gives 600.
        assertEquals(0L, DanmakuFrameScheduleKt.danmakuFrameDelayMs(0, 10_000, true, null, 1f))
        assertNull(DanmakuFrameScheduleKt.danmakuFrameDelayMs(0, null, false, null, 1f))
        assertEquals(1_000L, DanmakuFrameScheduleKt.danmakuFrameDelayMs(0, 10_000, false, null, 1f))
        assertEquals(600L, DanmakuFrameScheduleKt.danmakuFrameDelayMs(0, 1_200, false, null, 2f))
        // A fourth argument of 4000, already behind the current 5000, gives a delay of 0.
        assertEquals(0L, DanmakuFrameScheduleKt.danmakuFrameDelayMs(5_000, 9_000, false, 4_000, 1f))
    }
}
