/*
 * Pins down the film player's pure decision rules with fixed inputs and expected outputs: how a
 * swipe picks a mode, how double taps seek or toggle, how drags map to seek, volume and
 * brightness, the long-press speed preference, when the chrome hides and the buffering HUD shows,
 * the decoder retry budget, enhancement blocks, the clock text and retries of playback access.
 * Most tests call top-level functions directly. The double-tap test drives a FakeAdapter whose
 * position and playing flag record what each action did. The retry test passes its own wait
 * lambda, so the backoff delays are collected instead of slept.
 */
package com.jp.runtime.shell

import android.app.Application
import android.media.MediaCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking

/** The gesture, chrome and recovery rules the film player's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerRulesTest {

    @Test
    fun swipeModeNeedsTheThresholdAndPicksAxisThenSide() {
        // With 80 as the threshold (last argument), deltas of 79 on both axes stay below it, so no
        // mode is chosen.
        assertEquals(PlayerGestureMode.NONE, resolvePlayerGestureMode(79f, 79f, 100f, 1000, true, 80f))
        // A tie between the axes seeks.
        assertEquals(PlayerGestureMode.SEEK, resolvePlayerGestureMode(120f, 120f, 100f, 1000, true, 80f))
        // A mainly vertical swipe (10 across, 120 along) at x 499 of a width of 1000 is in the
        // left half and adjusts brightness.
        assertEquals(PlayerGestureMode.BRIGHTNESS, resolvePlayerGestureMode(10f, 120f, 499f, 1000, true, 80f))
        // At x 500 the same swipe adjusts volume, so the exact middle belongs to the right half.
        assertEquals(PlayerGestureMode.VOLUME, resolvePlayerGestureMode(10f, 120f, 500f, 1000, true, 80f))
        // With the fifth argument false the same vertical swipe picks no mode.
        assertEquals(PlayerGestureMode.NONE, resolvePlayerGestureMode(10f, 120f, 100f, 1000, false, 80f))
    }

    @Test
    fun doubleTapSeeksTenSecondsAtTheEdgesWithinTheMediaAndTogglesInTheMiddle() {
        // Of a width of 1000, 220 and 780 fall in the edge zones and 500 in the middle; the exact
        // zone bounds are not pinned here.
        assertEquals(PlayerDoubleTapAction.SEEK_BACK, resolvePlayerDoubleTapAction(220f, 1000))
        assertEquals(PlayerDoubleTapAction.TOGGLE_PLAYBACK, resolvePlayerDoubleTapAction(500f, 1000))
        assertEquals(PlayerDoubleTapAction.SEEK_FORWARD, resolvePlayerDoubleTapAction(780f, 1000))
        val adapter = FakeAdapter(positionMs = 5_000L, durationMs = 12_000L)
        // From 5 s a 10 s step back would go below zero and is held at 0; the feedback carries -1
        // as its direction.
        assertEquals(PlayerDoubleTapFeedback("快退 10 秒", -1), applyPlayerDoubleTapAction(adapter, PlayerDoubleTapAction.SEEK_BACK))
        assertEquals(0L, adapter.positionMs)
        applyPlayerDoubleTapAction(adapter, PlayerDoubleTapAction.SEEK_FORWARD)
        // The first forward step reaches 10 s; the second would reach 20 s but is held at the 12 s
        // duration.
        applyPlayerDoubleTapAction(adapter, PlayerDoubleTapAction.SEEK_FORWARD)
        assertEquals(12_000L, adapter.positionMs)
        // A toggle returns no feedback and pauses the adapter, which starts out playing.
        assertNull(applyPlayerDoubleTapAction(adapter, PlayerDoubleTapAction.TOGGLE_PLAYBACK))
        assertFalse(adapter.isPlaying)
        assertFalse(shouldShowPlayerDoubleTapHud(PlayerDoubleTapAction.TOGGLE_PLAYBACK))
    }

    @Test
    fun dragsMapToSeekVolumeAndBrightnessWithinTheirRanges() {
        // A full-width drag spans the whole duration; the target stays within the media.
        assertEquals(30L * 60_000L, resolveGestureSeekPositionMs(0L, 540f, 1080, 60L * 60_000L))
        // From 50 min a full-width drag would add 60 min, but the target is held at the 60 min
        // end.
        assertEquals(60L * 60_000L, resolveGestureSeekPositionMs(50L * 60_000L, 1080f, 1080, 60L * 60_000L))
        // With a duration of 0 the position stays where it was.
        assertEquals(4_000L, resolveGestureSeekPositionMs(4_000L, 500f, 1080, 0L))
        // A drag up a third of the height adds 100 % volume.
        assertEquals(1f, resolveGestureVolumeRatio(5, 15, -300f, 900), 0.001f)
        // A drag of -150 on a height of 900 is a sixth of it, half of the 100 % a third adds, so 0
        // of 10 becomes 0.5; in the case above, 5 of 15 plus a full third would pass 1 and is held
        // there.
        assertEquals(0.5f, resolveGestureVolumeRatio(0, 10, -150f, 900), 0.001f)
        // Dragging down the full height lowers brightness by 1, so 0.3 falls to the 0.01 floor;
        // half the height upward raises 0.3 to 0.8.
        assertEquals(0.01f, resolveGestureBrightness(0.3f, 1000f, 1000), 0.0001f)
        assertEquals(0.8f, resolveGestureBrightness(0.3f, -500f, 1000), 0.0001f)
        // The baseline is the window's value, else the system setting, else the middle.
        assertEquals(0.3f, resolveGestureBrightnessBaseline(0.3f, 255), 0.0001f)
        // A window value of -1 counts as unset, so the system setting 51 of 255 gives 0.2.
        assertEquals(0.2f, resolveGestureBrightnessBaseline(-1f, 51), 0.0001f)
        assertEquals(0.5f, resolveGestureBrightnessBaseline(-1f, null), 0.0001f)
    }

    @Test
    fun longPressSpeedComesFromThePreferenceWithinItsBounds() {
        val context = RuntimeEnvironment.getApplication()
        // With nothing stored the long-press speed is 2x.
        assertEquals(2f, context.playerLongPressSpeed(), 0f)
        context.playerGesturePreferences().edit().putFloat(PLAYER_LONG_PRESS_SPEED, 5f).commit()
        // A stored 5 is over the upper bound and comes back as 3.
        assertEquals(3f, context.playerLongPressSpeed(), 0f)
    }

    @Test
    fun controlsHideOnlyWhileFreelyPlaying() {
        // Only this combination hides; each case below flips one flag from it and keeps the
        // controls shown.
        assertTrue(PlayerChromePolicyKt.shouldAutoHidePlayerControls(true, false, false, false, true, false))
        assertFalse(PlayerChromePolicyKt.shouldAutoHidePlayerControls(true, false, true, false, true, false))
        assertFalse(PlayerChromePolicyKt.shouldAutoHidePlayerControls(true, false, false, true, true, false))
        assertFalse(PlayerChromePolicyKt.shouldAutoHidePlayerControls(true, false, false, false, false, false))
        assertFalse(PlayerChromePolicyKt.shouldAutoHidePlayerControls(true, false, false, false, true, true))
        // The buffering HUD waits out the delay on a rebuffer.
        assertFalse(shouldShowPlayerBufferingHud(true, true, false, 699L, true))
        // At 699 ms the HUD is still held back; from 700 ms it shows.
        assertTrue(shouldShowPlayerBufferingHud(true, true, false, 700L, true))
    }

    @Test
    fun decoderFailuresAreRetriedOncePerReset() {
        val budget = DecoderRecoveryBudget()
        // An IOException is not taken as a decoder failure.
        assertFalse(budget.take(2001, IOException("network")))
        // The first IllegalStateException is taken; a second one before reset is refused.
        assertTrue(budget.take(4001, IllegalStateException()))
        assertFalse(budget.take(4003, IllegalStateException()))
        budget.reset()
        val codecFailure = IllegalStateException("codec")
        codecFailure.stackTrace = arrayOf(StackTraceElement(MediaCodec::class.java.name, "dequeue", null, 1))
        // After reset, a wrapper whose cause has a MediaCodec frame in its stack is taken as a
        // decoder failure.
        assertTrue(budget.take(5001, RuntimeException("wrapped", codecFailure)))
    }

    @Test
    fun enhancementIsBlockedForProtectedHdrAndWideGamutVideo() {
        // Protected content wins over HDR when both flags are set, and HDR wins over wide gamut.
        assertEquals(FilmEnhancementBlock.PROTECTED, FilmEnhancementSettingKt.filmEnhancementBlock(true, true, false))
        assertEquals(FilmEnhancementBlock.HDR, FilmEnhancementSettingKt.filmEnhancementBlock(false, true, true))
        assertEquals(FilmEnhancementBlock.WIDE_GAMUT, FilmEnhancementSettingKt.filmEnhancementBlock(false, false, true))
        assertNull(FilmEnhancementSettingKt.filmEnhancementBlock(false, false, false))
        // Three next() steps from FIT come back to FIT.
        assertEquals(FilmPictureMode.FIT, FilmPictureMode.FIT.next().next().next())
    }

    @Test
    fun playerClockShowsHoursOnlyFromAnHourOn() {
        // A negative time is shown as zero.
        assertEquals("00:00", formatPlayerClock(-5L))
        // Milliseconds are dropped, so one millisecond short of an hour stays in minutes and
        // seconds.
        assertEquals("59:59", formatPlayerClock(3_599_999L))
        // From an hour on, the hour is shown unpadded ahead of padded minutes and seconds.
        assertEquals("1:00:05", formatPlayerClock(3_605_000L))
    }

    @Test
    fun playbackAccessRetriesOnlyTransportFailuresThreeTimes() = runBlocking {
        val waits = mutableListOf<Long>()
        var calls = 0
        try {
            resolvePlaybackAccessWithRetry(isCurrent = { true }, wait = { waits += it }) {
                calls++
                throw IOException("offline")
            }
            fail()
        } catch (expected: IOException) {
        }
        // Three retries wait 1 s, 3 s and 8 s, so the block runs four times before the IOException
        // escapes.
        assertEquals(listOf(1_000L, 3_000L, 8_000L), waits)
        assertEquals(4, calls)
        calls = 0
        try {
            // An error whose message carries 401 is not a transport failure and is not retried.
            resolvePlaybackAccessWithRetry<Unit>(isCurrent = { true }, wait = {}) {
                calls++
                throw IllegalStateException("native_api_401")
            }
            fail()
        } catch (expected: IllegalStateException) {
        }
        assertEquals(1, calls)
        assertEquals("auth", playbackAccessFailureKind(IllegalStateException("native_api_403")))
        try {
            // The 50 ms budget runs out while the block waits 1 s, and the timeout surfaces as a
            // SocketTimeoutException.
            resolvePlaybackAccessWithRetry(isCurrent = { true }, budgetMs = 50L) { kotlinx.coroutines.delay(1_000L) }
            fail()
        } catch (expected: SocketTimeoutException) {
        }
    }

    /**
     * Position is public and mutable so tests can read where a seek landed; the adapter serves as
     * its own session key.
     */
    private class FakeAdapter(var positionMs: Long, private val durationMs: Long) : PlayerGestureAdapter {
        private var playing = true
        private var speed = 1f
        override fun currentPositionMs() = positionMs
        override fun durationMs() = durationMs
        override fun getSessionKey(): Any = this
        override fun isPlaying() = playing
        override fun pause() { playing = false }
        override fun play() { playing = true }
        override fun playbackSpeed() = speed
        override fun seekTo(positionMs: Long) { this.positionMs = positionMs }
        override fun setPlaybackSpeed(speed: Float) { this.speed = speed }
    }
}
