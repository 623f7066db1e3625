/*
 * Runs a playback-access call under one overall deadline and retries only transport failures with
 * fixed back-off. The public entry wraps the attempt loop in withTimeoutOrNull and turns an
 * expired budget into a SocketTimeoutException. The loop checks isCurrent before every try, sorts
 * each failure with playbackAccessFailureKind, and pauses through the injectable wait between
 * tries.
 */
package com.jp.runtime.shell

import com.jp.runtime.web.PlaybackAccessResponseLost
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// Playback-access retry. Only transport failures (any IOException) are retried; cancellation, a lost
// response, auth failures (the two sentinel messages below) and other service failures are rethrown.
private const val PLAYBACK_ACCESS_AUTH_SENTINEL_401 = "native_api_401"

private const val PLAYBACK_ACCESS_AUTH_SENTINEL_403 = "native_api_403"

// Overall deadline for the whole access attempt, retries and delays included. When it runs out the
// attempt fails with a SocketTimeoutException.
internal const val PLAYBACK_ACCESS_BUDGET_MS = 45_000L

// Classifies a playback-access failure as "transport", "auth" or "service".
internal fun playbackAccessFailureKind(e: Throwable): String =
    when {
        e is IOException -> "transport"
        // IOException is tested first, so an IOException carrying a sentinel message is still
        // transport; a 401 or 403 whose message differs from the sentinels counts as service.
        e.message in listOf(PLAYBACK_ACCESS_AUTH_SENTINEL_401, PLAYBACK_ACCESS_AUTH_SENTINEL_403) -> "auth"
        else -> "service"
    }

private suspend fun <T> resolvePlaybackAccessAttempts(
    isCurrent: () -> Boolean,
    wait: suspend (Long) -> Unit,
    resolve: suspend () -> T
): T {
    // At most four calls with 1 s, 3 s and 8 s pauses, so 12 s of waiting fits inside the 45 s
    // budget.
    val retryDelaysMs = longArrayOf(1_000L, 3_000L, 8_000L) // 3 retries after the first attempt
    var attempt = 0
    while (true) {
        // Checked before the first call too, so a superseded request never starts another attempt.
        if (!isCurrent()) {
            throw CancellationException("obsolete playback access")
        }
        try {
            return resolve()
        } catch (e: Throwable) {
            // Never absorb cancellation or a lost response; only transport failures are retried.
            if (e is CancellationException ||
                e is PlaybackAccessResponseLost ||
                playbackAccessFailureKind(e) != "transport" ||
                attempt >= retryDelaysMs.size
            ) {
                throw e
            }
            // The index is used and then increased; after the 8 s pause attempt is 3, so the next
            // transport failure is rethrown.
            wait(retryDelaysMs[attempt++])
        }
    }
}

internal suspend fun <T> resolvePlaybackAccessWithRetry(
    isCurrent: () -> Boolean,
    wait: suspend (Long) -> Unit = { delay(it) },
    budgetMs: Long = PLAYBACK_ACCESS_BUDGET_MS,
    resolve: suspend () -> T
): T =
    withTimeoutOrNull(budgetMs) {
        // On expiry the timeout cancels the loop even mid-wait, and the null result is mapped to
        // the deadline exception.
        resolvePlaybackAccessAttempts(isCurrent, wait, resolve)
    } ?: throw SocketTimeoutException("playback_access_deadline")
