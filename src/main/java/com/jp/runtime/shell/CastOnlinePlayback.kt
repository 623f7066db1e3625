/*
 * Tries cast lines in the order from orderedCastLines: resolve finds media for each line and send
 * plays it, and the first verdict other than FAILED ends the search. A failed send gets one retry
 * on the media's retryUrl. Across lines the loop keeps the keys already tried, the URLs already
 * sent and a SOAP flag that only turns on, and it checks for cancellation after every suspending
 * call.
 */
package com.jp.runtime.shell

import com.jp.bootstrap.internal.Factory
import com.jp.bootstrap.internal.PublishFunction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class CastOnlinePlayback(
    private val resolve: PublishFunction,
    private val send: Factory
) {
    suspend fun play(
        request: PlaybackRequest,
        lines: List<CastLineChoice>,
        positionMs: Long,
        requireSoap: Boolean
    ): CastOnlineResult {
        var sourceKey = request.lineKey
        val attempts = orderedCastLines(request.lineKey, lines)
        val exclusions = lines
            .filter { isCastExcludedLine(it.name, it.excluded) }
            .map(CastLineChoice::key)
            .toSet()
        var easyOk = false
        // A negative position is clamped to zero; the value is still in milliseconds and is
        // divided by 1000 below, so 90500 ms resumes at 90.
        val resumeSec = if (positionMs >= 0L) positionMs else 0L
        var useSoap = requireSoap
        val usedKeys = mutableSetOf<String>()
        val usedUrls = mutableSetOf<String>()

        for ((rank, line) in attempts.withIndex()) {
            currentCoroutineContext().ensureActive()
            // Lines the resolver should skip: excluded ones other than this line, plus lines already tried
            val skip = exclusions
                .minus(line.key)
                .plus(usedKeys)
                .toList()
            val buildRequest = request.copy(
                lineKey = line.key,
                startSeconds = resumeSec / 1000L
            )

            // Cancellation is rethrown so the coroutine stops; any other resolver failure moves on
            // to the next line.
            val media = try {
                resolve.invoke(buildRequest, skip)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                null
            }
            currentCoroutineContext().ensureActive()

            // Recorded before the null check, so a line that resolved nothing is still skipped by
            // later resolves.
            usedKeys.add(line.key)
            if (media == null) continue

            val pickedKey = media.lineKey
            val keyOk = pickedKey == null || pickedKey.isBlank() || pickedKey == line.key
            val epSame = media.episodeIndex == null ||
                    request.episodeIndex == null ||
                    media.episodeIndex == request.episodeIndex
            // The media must match this line and episode and carry a URL not sent before; because
            // of short-circuiting, the URL is recorded only when the other checks pass.
            if (!keyOk || !epSame || media.url.isBlank() || !usedUrls.add(media.url)) continue

            sourceKey = pickedKey?.takeIf { it.isNotBlank() } ?: line.key
            val firstTry = CastOnlineAttempt(
                line = line,
                url = media.url,
                mime = media.mime,
                replace = useSoap,
                index = rank,
                total = attempts.size,
                headers = media.headers
            )
            // Set once any send happens, so a final FAILED result still reports that playback was
            // attempted.
            easyOk = true
            val shot = send.invoke(firstTry)
            currentCoroutineContext().ensureActive()
            if (shot.verdict != CastAttemptVerdict.FAILED) {
                return CastOnlineResult(shot.verdict, true, sourceKey)
            }

            // Once SOAP is required or accepted, it stays required for the retry and for later
            // lines.
            val sawSoap = useSoap || shot.soapAccepted
            val retryBase = media.retryUrl
            if (retryBase.isNullOrBlank() || !usedUrls.add(retryBase)) {
                useSoap = sawSoap
                continue
            }

            val nextProfile = CastMediaProfile.resolve(retryBase, media.mime)
            // Uses the resolved mime when no profile matches the retry URL.
            val fixMime = nextProfile?.mimeType ?: media.mime

            val backup = firstTry.copy(
                url = retryBase,
                mime = fixMime,
                replace = sawSoap,
                backup = true,
                headers = castMediaHeaders(media.headers, media.url, retryBase)
            )
            val retried = send.invoke(backup)
            currentCoroutineContext().ensureActive()
            if (retried.verdict != CastAttemptVerdict.FAILED) {
                return CastOnlineResult(retried.verdict, true, sourceKey)
            }
            useSoap = sawSoap || retried.soapAccepted
        }
        // Reached only when every line failed or gave nothing usable; sourceKey is the last
        // accepted key or the request's.
        return CastOnlineResult(CastAttemptVerdict.FAILED, easyOk, sourceKey)
    }
}
