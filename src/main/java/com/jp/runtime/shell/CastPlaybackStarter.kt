/*
 * Starts playback of one URI on a UPnP AV transport, using only the injected `call` function to
 * reach it. `play` sets `operationDeadline`, and `action` reads it to shorten every SOAP timeout,
 * so each request in one run shares a single 30-second budget. `play` may stop the transport and
 * wait for idle through `awaitTransportIdle`, then sends SetURI and Play for each metadata
 * attempt. It hands each accepted Play to `confirm`, whose `Probe` verdict decides whether to
 * return or move to the next attempt. Because the deadline lives in a field, each `play` call on
 * an instance overwrites the budget of the one before it.
 */
package com.jp.runtime.shell

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Drives one playback start over an injected SOAP [call].
 *
 * It can stop a busy transport and wait for it to go idle. It then tries each metadata attempt
 * with SetAVTransportURI, retrying once after a Stop on fault 705, and sends Play. Last, it polls
 * the transport state to confirm playback.
 *
 * Playback counts as confirmed after two PLAYING/RECORDING readings on the requested URI. If the
 * transport state cannot be read, RelTime moving forward on the requested track also confirms it.
 * Injecting the clock and the delay makes the timing deterministic.
 */
class CastPlaybackStarter(
    private val call: (String, String, Int) -> CastSoapReply,
    // Monotonic clock in milliseconds.
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    // Suspends for the given number of milliseconds.
    private val waitMs: suspend (Long) -> Unit = { delay(it) },
    // Invoked with the metadata attempt whose playback was confirmed.
    private val onConfirmed: (CastDlnaXml.MetadataAttempt) -> Unit = {},
) {
    // Stays Long.MAX_VALUE until the first `play`, so `action` never runs out of time before then;
    // each `play` sets it to now + 30_000.
    private var operationDeadline = Long.MAX_VALUE

    private companion object {
        // Confirmation window after the first accepted Play.
        const val FIRST_PROBE_MS = 8_000L
        // Confirmation window after any later accepted Play.
        const val NEXT_PROBE_MS = 2_000L

        /**
         * STOPPED and NO_MEDIA_PRESENT are the only states that end `awaitTransportIdle` or count
         * as an idle reading in `confirm`.
         */
        val IDLE_STATES = setOf("STOPPED", "NO_MEDIA_PRESENT")
        val OPENING_STATES = setOf(
            "TRANSITIONING", "PAUSED_PLAYBACK", "PAUSED_RECORDING",
        )
        /**
         * Being in this set is what makes `play` send Stop when `stopFirst` is true; the paused
         * and TRANSITIONING states also appear in OPENING_STATES.
         */
        val ACTIVE_STATES = setOf(
            "PLAYING", "RECORDING", "PAUSED_PLAYBACK", "PAUSED_RECORDING", "TRANSITIONING",
        )
    }

    // `play` turns CONFIRMED into CastPlayResult.CONFIRMED and ACCEPTED into UNCONFIRMED, while
    // REJECTED and STALE make it try the next metadata attempt.
    private enum class Probe { CONFIRMED, ACCEPTED, STALE, REJECTED }

    // Each action's timeout is capped by the time left until the operation deadline.
    private suspend fun action(soapAction: String, body: String, timeoutMs: Int): CastSoapReply {
        // Checking cancellation before and after the blocking call stops a cancelled coroutine
        // from sending a request or acting on its reply.
        currentCoroutineContext().ensureActive()
        val remaining = operationDeadline - nowMs()
        // Once the budget is spent, a synthetic UNREACHABLE reply is returned without calling the
        // device, which `play` treats as FAILED.
        if (remaining <= 0) return CastSoapReply(CastSoapKind.UNREACHABLE)
        // For example, a 5_000 ms SetURI with 1_200 ms left is sent with a 1_200 ms timeout.
        return call(soapAction, body, minOf(timeoutMs.toLong(), remaining).toInt())
            .also { currentCoroutineContext().ensureActive() }
    }

    // Polls GetTransportInfo until the transport reports an idle state or the deadline passes.
    private suspend fun awaitTransportIdle(deadline: Long): Boolean {
        if (nowMs() >= deadline) return false
        var reply = action("GetTransportInfo", CastDlnaXml.transportInfoBody, 1_500)
        while (true) {
            // A non-OK reply or an unparsable state counts as not idle, so polling goes on until
            // the deadline.
            val state = reply
                .takeIf { it.kind == CastSoapKind.OK }
                ?.body?.let(CastDlnaXml::parseTransportState)
            if (state in IDLE_STATES) return true
            waitMs(200)
            // The deadline is checked after the 200 ms wait, so a reading is never taken after the
            // deadline has passed.
            if (nowMs() >= deadline) return false
            reply = action("GetTransportInfo", CastDlnaXml.transportInfoBody, 1_500)
        }
    }

    // Polls every 400 ms until the deadline. [acceptOther] lets PLAYING count without a
    // matching track URI.
    private suspend fun confirm(deadline: Long, uri: String, acceptOther: Boolean): Probe {
        var foreignReadings = 0
        var idleReadings = 0
        var positionMisses = 0
        var consistentStatus = 0
        var previousRelMs: Long? = null
        var transitioningFallback = false
        // Between 1 and 80 observations, one per 400 ms left until the deadline.
        val observations = (((deadline - nowMs()) / 400) + 1)
            .toInt()
            .coerceIn(1, 80)
        var observed = 0
        // With 8_000 ms left, 8_000 / 400 + 1 = 21 observations are allowed; with 40_000 ms left,
        // 101 is capped to 80.
        while (nowMs() < deadline && observed < observations) {
            observed += 1
            val info = action("GetTransportInfo", CastDlnaXml.transportInfoBody, 1_500)
            val status = info
                .takeIf { it.kind == CastSoapKind.OK }
                ?.body?.let(CastDlnaXml::parseTransportState)
            // This is read from the body whatever the reply kind, so a fault body that reports
            // ERROR_OCCURRED also rejects at once.
            val errorStatus = info.body?.let { CastDlnaXml.firstTag(it, "CurrentTransportStatus") }
            if (errorStatus == "ERROR_OCCURRED") return Probe.REJECTED

            val lastTrackUri = when (status) {
                "PLAYING", "RECORDING", "TRANSITIONING" -> {
                    val position = action("GetPositionInfo", CastDlnaXml.positionInfoBody, 1_500)
                        .takeIf { it.kind == CastSoapKind.OK }?.body
                        ?.let(CastDlnaXml::parsePositionInfo)
                    // If no track URI is reported and `acceptOther` is set outside TRANSITIONING,
                    // GetMediaInfo is skipped and the URI stays null.
                    position?.trackUri?.takeIf { it.isNotBlank() }
                        ?: if (acceptOther && status != "TRANSITIONING") null else {
                            action("GetMediaInfo", CastDlnaXml.mediaInfoBody, 1_500)
                                .takeIf { it.kind == CastSoapKind.OK }
                                ?.body?.let(CastDlnaXml::parseMediaUri)
                        }
                }
                else -> null
            }
            val uriMatches = lastTrackUri == uri
            val foreignRunning = lastTrackUri != null && lastTrackUri != uri
            // This is overwritten on every pass, so only the last observation decides the ACCEPTED
            // fallback at the end.
            transitioningFallback = status == "TRANSITIONING" && !foreignRunning
            // The order of the branches matters: a foreign URI resets the streak first, then any
            // state other than PLAYING or RECORDING resets it too.
            when {
                foreignRunning -> {
                    foreignReadings++
                    consistentStatus = 0
                }
                status != "PLAYING" && status != "RECORDING" -> {
                    when {
                        status in IDLE_STATES -> idleReadings++
                        status in OPENING_STATES -> Unit
                    }
                    consistentStatus = 0
                }
                // Two readings in a row are needed: PLAYING with a matching URI at 0 ms and again
                // at about 400 ms gives CONFIRMED.
                uriMatches || acceptOther -> {
                    consistentStatus += 1
                    if (consistentStatus >= 2) return Probe.CONFIRMED
                }
                else -> consistentStatus = 0
            }

            // This fallback runs only when the state could not be read, and it needs RelTime to
            // rise strictly between two readings on `uri`.
            if (info.kind != CastSoapKind.OK || status == null) {
                // Transport state unreadable: fall back to RelTime movement on the requested track.
                val position = action("GetPositionInfo", CastDlnaXml.positionInfoBody, 1_500)
                    .takeIf { it.kind == CastSoapKind.OK }?.body
                    ?.let(CastDlnaXml::parsePositionInfo)
                if (position != null && position.trackUri == uri) {
                    if (previousRelMs != null && position.relTimeMs > previousRelMs) {
                        return Probe.CONFIRMED
                    }
                    previousRelMs = position.relTimeMs
                    positionMisses = 0
                } else {
                    positionMisses += 1
                    // Three failed position readings in a row, with no readable state in between,
                    // give ACCEPTED rather than REJECTED.
                    if (positionMisses >= 3) return Probe.ACCEPTED
                }
            } else {
                positionMisses = 0
            }
            waitMs(400)
        }
        // The checks run in priority order: a final TRANSITIONING reading beats a foreign track, a
        // foreign track beats idle readings, and idle readings beat pending position misses.
        return when {
            transitioningFallback -> Probe.ACCEPTED
            foreignReadings > 0 -> Probe.STALE
            idleReadings > 0 -> Probe.REJECTED
            positionMisses > 0 -> Probe.ACCEPTED
            else -> Probe.REJECTED
        }
    }

    /**
     * Runs the Stop -> SetURI -> Play -> verify sequence against this instance's `call`
     * function. [stopFirst] reads the transport state first and stops it when it is active.
     * [uri], [subtitle], [shapes] and [initialAttempt] build the metadata attempts with
     * [CastDlnaXml.metadataAttempts]. The overall budget is `30_000` ms on the `nowMs` clock.
     *
     * A SetURI fault 705 is followed by one Stop, a bounded wait for idle and a second SetURI.
     * An unreachable device ends the run; a faulted SetURI or Play moves on to the next attempt.
     * After Play is accepted, [onAccepted] runs and the playback is verified, within
     * `FIRST_PROBE_MS` for the first verification and `NEXT_PROBE_MS` for later ones.
     */
    suspend fun play(
        uri: String,
        title: String,
        subtitle: String,
        stopFirst: Boolean = true,
        shapes: List<CastMetadataShape> = CastDlnaXml.metadataShapes(),
        initialAttempt: CastDlnaXml.MetadataAttempt? = null,
        onAccepted: suspend () -> Unit = {},
    ): CastPlayResult {
        val attempts = CastDlnaXml.metadataAttempts(
            uri,
            subtitle,
            shapes,
            initialAttempt,
        )
        // The run returns here before any SOAP call or any change to `operationDeadline`.
        if (attempts.isEmpty()) return CastPlayResult.UNKNOWN_MEDIA
        val deadline = nowMs() + 30_000
        operationDeadline = deadline
        // If the state cannot be read, `lastTransport` is null: no Stop is sent and
        // `idleConfirmed` stays false.
        val lastTransport: String? = if (stopFirst) {
            action("GetTransportInfo", CastDlnaXml.transportInfoBody, 1_500)
                .takeIf { it.kind == CastSoapKind.OK }
                ?.body
                ?.let(CastDlnaXml::parseTransportState)
        } else {
            null
        }
        // `idleConfirmed` is passed to `confirm` as `acceptOther`, so PLAYING counts without a
        // matching track URI only after the transport was seen idle.
        var idleConfirmed = !stopFirst || lastTransport in IDLE_STATES
        if (stopFirst && lastTransport in ACTIVE_STATES) {
            val stop = action("Stop", CastDlnaXml.stopBody(), 2_000)
            if (stop.kind == CastSoapKind.UNREACHABLE) return CastPlayResult.FAILED
            // The wait for idle is capped at 4 s and never runs past the overall deadline.
            idleConfirmed = awaitTransportIdle(minOf(deadline, nowMs() + 4_000))
        }
        var probes = 0
        for (mediaAttempt in attempts) {
            currentCoroutineContext().ensureActive()
            if (nowMs() >= deadline) return CastPlayResult.FAILED
            val setUriBody = CastDlnaXml.setAvTransportUriBody(
                uri,
                title,
                mediaAttempt.mimeType,
                mediaAttempt.shape,
            )
            var set = action("SetAVTransportURI", setUriBody, 5_000)
            if (set.kind == CastSoapKind.FAULT && set.errorCode == "705") {
                // Stop the transport, wait for idle and send SetURI once more.
                val stop = action("Stop", CastDlnaXml.stopBody(), 2_000)
                if (stop.kind == CastSoapKind.UNREACHABLE) return CastPlayResult.FAILED
                val idle = awaitTransportIdle(minOf(deadline, nowMs() + 4_000))
                // Once the transport has been seen idle, `idleConfirmed` stays true for every
                // later attempt.
                idleConfirmed = idleConfirmed || idle
                set = action("SetAVTransportURI", setUriBody, 5_000)
            }
            if (set.kind == CastSoapKind.UNREACHABLE) return CastPlayResult.FAILED
            // A SetURI fault, including a second 705, skips Play and moves to the next metadata
            // attempt.
            if (set.kind == CastSoapKind.FAULT) continue

            var play = action("Play", CastDlnaXml.playBody(), 5_000)
            // The renderer may already be playing despite the fault; check briefly.
            if (
                play.kind == CastSoapKind.FAULT &&
                play.errorCode in setOf("701", "401")
            ) {
                // This short check requires the URI to match and does not count toward `probes`.
                if (confirm(minOf(deadline, nowMs() + 2_000), uri, false) == Probe.CONFIRMED) {
                    onConfirmed(mediaAttempt)
                    return CastPlayResult.CONFIRMED
                }
            }
            // Fault 701 gets a single Play retry after a short wait.
            if (play.kind == CastSoapKind.FAULT && play.errorCode == "701") {
                waitMs(400)
                play = action("Play", CastDlnaXml.playBody(), 5_000)
            }
            if (play.kind == CastSoapKind.UNREACHABLE) return CastPlayResult.FAILED
            // Any reply kind other than FAULT or UNREACHABLE counts as an accepted Play.
            if (play.kind != CastSoapKind.FAULT) {
                currentCoroutineContext().ensureActive()
                onAccepted()
                // The first verification gets 8 s and later ones get 2 s, both capped by the
                // overall deadline.
                val probeWindow = if (probes == 0) FIRST_PROBE_MS else NEXT_PROBE_MS
                probes += 1
                val confirmationDeadline = minOf(deadline, nowMs() + probeWindow)
                when (confirm(confirmationDeadline, uri, idleConfirmed)) {
                    Probe.CONFIRMED -> {
                        onConfirmed(mediaAttempt)
                        return CastPlayResult.CONFIRMED
                    }
                    // A rejected or stale verification falls through to the next metadata attempt.
                    Probe.REJECTED, Probe.STALE -> Unit
                    Probe.ACCEPTED -> return CastPlayResult.UNCONFIRMED
                }
            }
        }
        // This is reached once every attempt has faulted or failed verification.
        return CastPlayResult.FAILED
    }
}
