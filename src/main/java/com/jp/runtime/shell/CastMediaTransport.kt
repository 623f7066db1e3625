/*
 * Sends media to a cast device, either directly or through a pull URL produced by the publish
 * callback, and chooses the order of these attempts. DASH media is never relayed. Attempts that
 * carry headers or metadata try the relay first. Plain media tries the direct path first, then
 * retries through the relay.
 */
package com.jp.runtime.shell

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Plays media on a cast device, either directly or through a URL published by the phone. */
class CastMediaTransport(
    private val publish: (String, String, Map<String, String>) -> String?,
    private val send: suspend (String, Boolean, Boolean) -> CastAttemptResult,
    private val onRelayResult: (Boolean) -> Unit = {},
) {
    suspend fun play(label: String, media: String, headers: Map<String, String>, http: Boolean, metadata: Boolean = false): CastAttemptResult {
        coroutineContext.ensureActive()
        // Passes label as the URL and media as the content type to the profile resolver.
        val dash = CastMediaProfile.resolve(label, media)?.formatLabel == "dash"
        val phoneRetryAllowed = !dash
        var phoneResult: CastAttemptResult? = null
        // The relay goes first when headers or metadata are present and the media is not DASH.
        if (!((headers.isEmpty() && !metadata) || dash)) {
            phoneResult = playViaPhone(label, media, headers, http)
            if (phoneResult != null && phoneResult.verdict != CastAttemptVerdict.FAILED) return phoneResult
            // With headers, a failed or unpublished relay is final and no direct send is tried.
            if (headers.isNotEmpty()) return phoneResult ?: CastAttemptResult(CastAttemptVerdict.FAILED, false)
        }
        // The second flag is forced true once a relay result exists.
        val fallback = send(label, http || phoneResult != null, false)
        coroutineContext.ensureActive()
        // soapAccepted is kept true if either attempt had it.
        if (fallback.verdict != CastAttemptVerdict.FAILED || !phoneRetryAllowed || metadata) {
            return fallback.copy(soapAccepted = fallback.soapAccepted || (phoneResult != null && phoneResult.soapAccepted))
        }
        // A direct failure on plain media is retried over the relay with http true; if nothing is
        // published, the direct result is returned.
        val retry = playViaPhone(label, media, headers, true) ?: return fallback
        return retry.copy(soapAccepted = fallback.soapAccepted || retry.soapAccepted)
    }

    private suspend fun playViaPhone(label: String, media: String, headers: Map<String, String>, http: Boolean): CastAttemptResult? {
        val pull = publish(label, media, headers) ?: return null
        coroutineContext.ensureActive()
        val result = send(pull, http, true)
        coroutineContext.ensureActive()
        // Cancelled sends are not reported to onRelayResult.
        if (result.verdict != CastAttemptVerdict.CANCELLED) onRelayResult(result.verdict == CastAttemptVerdict.PLAYING)
        return result
    }
}
