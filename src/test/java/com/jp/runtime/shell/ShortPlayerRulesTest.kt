/*
 * Checks the short player's pure rule functions with fixed numbers: how a fullscreen swipe is
 * classified, clamped, committed and laid out; how the preload registry ranks, demotes and evicts
 * entries; how video is scaled and oriented in its host; and how preview offsets and seek
 * positions are worked out. Each assertion pins one case, so changing a threshold or capacity
 * means changing these numbers too.
 */
package com.jp.runtime.shell

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The paging, preload and gesture rules of the embedded short player. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShortPlayerRulesTest {
    @Test
    fun fullscreenSwipeGestureRules() {
        // These three pin the classifier: (5, 10) is not decided yet, (10, -11.5) is vertical and
        // (10, 11) is horizontal.
        assertEquals(ShortFullscreenGestureAxis.PENDING, classifyShortFullscreenGesture(5f, 10f))
        assertEquals(ShortFullscreenGestureAxis.VERTICAL, classifyShortFullscreenGesture(10f, -11.5f))
        assertEquals(ShortFullscreenGestureAxis.HORIZONTAL, classifyShortFullscreenGesture(10f, 11f))
        // With a neighbour the drag follows the finger toward it only; at the end of the list it
        // is damped and held within 18 % of the height.
        assertEquals(-600f, clampShortFullscreenDrag(-600f, 1, 1000f, edgeLocked = true))
        // A drag of 200 in the direction opposite to 1 is held at 0.
        assertEquals(0f, clampShortFullscreenDrag(200f, 1, 1000f, edgeLocked = true))
        // Without the lock, -600 is damped to -168, which stays inside 18 % of 1000, that is 180.
        assertEquals(-168f, clampShortFullscreenDrag(-600f, 1, 1000f, edgeLocked = false), 0.01f)
        // A 2000 drag is held at 180, 18 % of the 1000 height.
        assertEquals(180f, clampShortFullscreenDrag(2000f, -1, 1000f, edgeLocked = false))
        // A move commits past 22 % of the height or on a fling toward the neighbour.
        assertTrue(shouldCommitShortFullscreenDrag(-220f, 0f, 1, 1000f, hasAdjacent = true, transitioning = false))
        // -219 is just short of 22 % of 1000, and a velocity of -899 is not a fling; 950 in the
        // next case is.
        assertFalse(shouldCommitShortFullscreenDrag(-219f, -899f, 1, 1000f, hasAdjacent = true, transitioning = false))
        assertTrue(shouldCommitShortFullscreenDrag(50f, 950f, -1, 1000f, hasAdjacent = true, transitioning = false))
        // Without a neighbour, or while a transition runs, no drag commits however far it goes.
        assertFalse(shouldCommitShortFullscreenDrag(-500f, 0f, 1, 1000f, hasAdjacent = false, transitioning = false))
        assertFalse(shouldCommitShortFullscreenDrag(-500f, 0f, 1, 1000f, hasAdjacent = true, transitioning = true))
        // The neighbour sits one height away and moves with the drag.
        assertEquals(ShortFsDragLayout(-300f, 700f, true), resolveShortFsDragLayout(-300f, 1000f, 1, true))
        assertEquals(ShortFsDragLayout(0f, 0f, false), resolveShortFsDragLayout(0f, 1000f, 1, true))
    }

    @Test
    fun preloadRegistryKeepsTheActiveEntryAndAtMostFourWarmOnesOfSeven() {
        val registry = ShortPreloadRegistry()
        val urls = (0..8).map { "https://media.test/short/$it.mp4" }
        // A negative value (-5) in the third argument gives a start position of 0.
        val active = registry.upsert(urls[0], 0, -5, 3000, ShortPreloadRegistry.Role.ACTIVE).entry
        assertEquals(shortMediaIdentity(urls[0]), active.identity)
        // The identity is 64 characters long.
        assertEquals(64, active.identity.length)
        assertEquals(0L, registry.startPositionMs(active.rankingData))
        assertFalse("the active entry is not preloaded", registry.shouldPreload(active.rankingData))
        val warm = (1..5).map { registry.upsert(urls[it], it, 0, 3000, ShortPreloadRegistry.Role.WARM).entry }
        assertFalse("the oldest warm entry drops out past four", registry.shouldPreload(warm[0].rankingData))
        // With five warm entries, the first one inserted is the only one not preloaded, which
        // leaves four.
        assertTrue(warm.drop(1).all { registry.shouldPreload(it.rankingData) })
        // The eighth entry evicts the least recently used one that is neither active nor warm.
        registry.upsert(urls[6], 6, 0, 3000, ShortPreloadRegistry.Role.WARM)
        val update = registry.upsert(urls[7], 7, 0, 3000, ShortPreloadRegistry.Role.WARM)
        // The active entry plus urls 1 to 6 fill the registry; adding url 7 evicts url 1, which
        // was already out of the warm four.
        assertEquals(listOf(urls[1]), update.evicted.map { it.url })
        // The registry holds seven entries, and the active one is among them.
        assertEquals(7, registry.entries().size)
        assertTrue(registry.entries().any { it.url == urls[0] })
        // A new active entry demotes the previous one to warm; an upsert keeps the ranking.
        val next = registry.upsert(urls[7], 7, 1200, 3000, ShortPreloadRegistry.Role.ACTIVE).entry
        // An upsert of an existing url keeps its ranking even when its role changes to active.
        assertEquals(update.entry.rankingData, next.rankingData)
        assertEquals(next.rankingData, registry.activeRankingData())
        // The first active entry, now demoted to warm, is preloaded again.
        assertTrue(registry.shouldPreload(active.rankingData))
        registry.clear()
        val again = registry.upsert(urls[8], 0, 0, 0, ShortPreloadRegistry.Role.WARM).entry
        // clear empties the entries but not the ranking counter.
        assertTrue("rankings are never handed out twice", again.rankingData > next.rankingData)
    }

    @Test
    fun videoScaleCoversOrContainsInTheHost() {
        // A landscape 1920×1080 video in a 1080×1920 host.
        val cover = resolveShortVideoScale(1080f, 1920f, 1920, 1080, 1f, cover = true)!!
        // Cover fills the host: the 16:9 video in a 9:16 host is scaled along x by (16/9)/(9/16) ≈
        // 3.16.
        assertEquals(3.16f, cover.x, 0.01f)
        assertEquals(1f, cover.y)
        val contain = resolveShortVideoScale(1080f, 1920f, 1920, 1080, 1f, cover = false)!!
        assertEquals(1f, contain.x)
        // Contain fits the whole video inside the host: y is scaled by 1/3.16 ≈ 0.316.
        assertEquals(0.316f, contain.y, 0.001f)
        // A host of zero width gives no scale.
        assertNull(resolveShortVideoScale(0f, 1920f, 1920, 1080, cover = true))
        assertEquals("landscape", shortVideoOrientation(1440, 1080, 1.333f))
        // A square video counts as portrait.
        assertEquals("portrait", shortVideoOrientation(1080, 1080))
        // Inline, only portrait videos fill the slide; fullscreen contains unless settling.
        assertTrue(shouldContainShortVideo("unknown", fullscreen = false, settling = false))
        assertFalse(shouldContainShortVideo("portrait", fullscreen = false, settling = false))
        assertTrue(shouldContainShortVideo("portrait", fullscreen = true, settling = false))
        assertFalse(shouldContainShortVideo("landscape", fullscreen = true, settling = true))
    }

    @Test
    fun previewAndSeekRules() {
        val preview = resolveShortPreviewLayout(-1, selectedFront = true, standbyAvailable = true)
        assertEquals(ShortPreviewLayout(-1, 0, true), preview)
        // Position -1 with a size of 800 puts the preview at -800.
        assertEquals(ShortPreviewOffsets(-800f, 0f), resolveShortPreviewOffsets(preview, 800))
        assertEquals(ShortPreviewOffsets(0f, 1f), resolveShortPreviewOffsets(resolveShortPreviewLayout(3, false, false), 0))
        assertEquals(15_000L, resolveShortSeekPositionMs(60_000L, 0.25))
        // A fraction of 0.25 of 60 000 gives 15 000; a fraction past 1, such as 1.7, is held at
        // the full duration.
        assertEquals(60_000L, resolveShortSeekPositionMs(60_000L, 1.7))
        // A duration of zero, or a NaN fraction, gives no seek position.
        assertNull(resolveShortSeekPositionMs(0L, 0.5))
        assertNull(resolveShortSeekPositionMs(60_000L, Double.NaN))
        // With a large negative first value and a zero second value, the third value, 4 000, is
        // the duration.
        assertEquals(4_000L, resolvePlayerDurationMs(-9_223_372_036_854_775_807L, 0L, 4_000L))
    }
}
