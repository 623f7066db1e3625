/*
 * Decides when a fullscreen transition, tagged by a generation number, should reveal the player
 * chrome or abort fullscreen, based on whether the host view sits in the decor and has received
 * window insets. install resets state, adds a layout listener and an insets listener to the host,
 * requests insets, evaluates once and schedules a 1500 ms fallback evaluation. Each evaluation
 * asks resolveEmbeddedFullscreenChromeDecision and, on REVEAL or ABORT, posts a single re-check to
 * the next animation frame, which acts only if its generation is still current. clear removes
 * every hook and resets the generation markers to -1.
 */
package com.jp.runtime.shell

import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat

class EmbeddedFullscreenChromeGate(
    private val host: View,
    private val activity: ComponentActivity,
    private val mainHandler: Handler,
    private val isFullscreen: () -> Boolean,
    private val currentGeneration: () -> Long,
    private val onReveal: () -> Unit,
    private val onAbortFullscreen: () -> Unit
) {
    private var decor: ViewGroup? = null
    /**
     * Generation whose insets arrived while fullscreen with the host in the decor; -1 means none
     * yet.
     */
    private var insetsGeneration = -1L
    /**
     * Like insetsGeneration, but set only when the host was wider than tall in landscape
     * orientation.
     */
    private var landscapeInsetsGeneration = -1L
    /**
     * Generation that already has a re-check posted, so repeated layout or insets callbacks don't
     * post duplicates; -1 when none is pending.
     */
    private var decisionPostedGeneration = -1L
    private var layoutListener: OnLayoutChangeListener? = null
    private var abortFallback: Runnable? = null

    private fun chromeDecision(
        generation: Long,
        decor: ViewGroup,
        fallbackReached: Boolean
    ): EmbeddedFullscreenChromeDecision {
        // isInMultiWindowMode exists only from API 24 (N), so older devices count as not
        // multi-window.
        val isInMultiWindowMode =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && activity.isInMultiWindowMode
        return PlayerChromePolicyKt.resolveEmbeddedFullscreenChromeDecision(
            generation, currentGeneration(), isFullscreen(),
            host.isAttachedToWindow && host.parent === decor,
            host.width, host.height,
            activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
            insetsGeneration, landscapeInsetsGeneration,
            isInMultiWindowMode, fallbackReached
        )
    }

    private fun evaluateTransition(
        generation: Long,
        decor: ViewGroup,
        fallbackReached: Boolean = false
    ) {
        val decision = chromeDecision(generation, decor, fallbackReached)
        val shouldObserve = decision == EmbeddedFullscreenChromeDecision.REVEAL ||
                decision == EmbeddedFullscreenChromeDecision.ABORT
        // Other decisions do nothing here and wait for a later layout, insets or fallback call.
        if (!shouldObserve || decisionPostedGeneration == generation) return
        decisionPostedGeneration = generation
        host.postOnAnimation {
            // The re-check runs a frame later, so it drops stale generations and resolves the
            // decision again against the state at that moment.
            if (generation != currentGeneration()) return@postOnAnimation
            decisionPostedGeneration = -1L
            when (chromeDecision(generation, decor, fallbackReached)) {
                EmbeddedFullscreenChromeDecision.REVEAL -> {
                    clear()
                    onReveal()
                }
                EmbeddedFullscreenChromeDecision.ABORT -> {
                    clear()
                    // Aborts fullscreen only if still fullscreen for this same generation, since
                    // clear or another transition may have run meanwhile.
                    if (isFullscreen() && generation == currentGeneration()) onAbortFullscreen()
                }
                else -> Unit
            }
        }
    }

    private fun requestCurrentInsetsIfNeeded(generation: Long, decor: ViewGroup) {
        // Requests insets only while a landscape-shaped host is in the decor without landscape
        // insets for this generation, e.g. 1920x1080 in landscape with landscapeInsetsGeneration
        // -1.
        if (generation != currentGeneration() || !isFullscreen() || host.parent !== decor ||
            host.width <= host.height ||
            activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE ||
            landscapeInsetsGeneration == generation
        ) return
        ViewCompat.requestApplyInsets(host)
    }

    fun clear() {
        layoutListener?.let(host::removeOnLayoutChangeListener)
        layoutListener = null
        ViewCompat.setOnApplyWindowInsetsListener(host, null)
        abortFallback?.let(mainHandler::removeCallbacks)
        abortFallback = null
        decor = null
        insetsGeneration = -1L
        landscapeInsetsGeneration = -1L
        decisionPostedGeneration = -1L
    }

    fun refreshInstalledTransition() {
        // Does nothing when no transition is installed or the generation is not positive.
        val currentDecor = decor ?: return
        val generation = currentGeneration()
        if (generation <= 0L) return
        requestCurrentInsetsIfNeeded(generation, currentDecor)
        evaluateTransition(generation, currentDecor)
    }

    fun install(generation: Long, decor: ViewGroup) {
        // Clearing first detaches listeners and the fallback left by a previous install.
        clear()
        this.decor = decor
        insetsGeneration = -1L
        landscapeInsetsGeneration = -1L
        decisionPostedGeneration = -1L
        layoutListener = OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            requestCurrentInsetsIfNeeded(generation, decor)
            evaluateTransition(generation, decor)
        }.also(host::addOnLayoutChangeListener)
        ViewCompat.setOnApplyWindowInsetsListener(host) { _, insets ->
            if (generation == currentGeneration() && isFullscreen() && host.parent === decor) {
                insetsGeneration = generation
                if (host.width > host.height &&
                    activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ) landscapeInsetsGeneration = generation
                evaluateTransition(generation, decor)
            }
            insets
        }
        ViewCompat.requestApplyInsets(host)
        // Evaluates at once in case the host already meets the conditions before any callback
        // fires.
        evaluateTransition(generation, decor)
        // Forces a decision once the fallback delay has passed.
        abortFallback = Runnable { evaluateTransition(generation, decor, fallbackReached = true) }
        // clear cancels this fallback, so a REVEAL or ABORT acted on earlier also stops it.
        mainHandler.postDelayed(abortFallback!!, 1500L)
    }
}
