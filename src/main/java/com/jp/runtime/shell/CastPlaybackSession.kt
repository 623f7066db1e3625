/*
 * Casts an episode to a TV through a CastingGateway, trying the request's online line addresses
 * first and falling back to a completed download kept on the phone. cast stores the request,
 * lines, position, title and subtitle in fields that sendOnline and playSaved read later, so cast
 * must run before either of them. Online attempts go through CastOnlinePlayback, which is given
 * resolve and send callbacks. Local playback prepares the file on the IO dispatcher, publishes it
 * through the gateway and sends it with castUrl. Progress and failures reach the user only through
 * gateway status calls.
 */
package com.jp.runtime.shell

import android.content.Context
import com.jp.runtime.download.JpFileDownloads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class CastPlaybackSession(
    private val context: Context,
    private val gateway: CastingGateway,
) {
    /**
     * These fields hold the values of the most recent cast call. They are read afterwards for the
     * title, subtitle and start position of every send.
     */
    private var request: PlaybackRequest? = null
    private var lines: List<CastLineChoice> = emptyList()
    private var positionMs: Long = 0L
    private var title: String? = null
    private var subtitle: String? = null

    suspend fun cast(
        request: PlaybackRequest,
        lines: List<CastLineChoice>,
        positionMs: Long,
        title: String?,
        subtitle: String?,
    ) {
        val savedStatus = "这一集已经下载在手机里，正在投到电视"
        // A plan key fills lineKey only when the request's own lineKey is null or blank. A null
        // plan key leaves the request unchanged.
        val now = castPlanKey(request)?.let { planKey ->
            if (!request.lineKey.isNullOrBlank()) request else request.copy(lineKey = planKey)
        } ?: request
        this.request = now
        this.lines = lines
        this.positionMs = positionMs
        this.title = title
        this.subtitle = subtitle
        // This is read before markConnecting and closeCastRelay run, so it reflects media that was
        // active before this attempt. The value is passed on to play.
        val liveSameItem = gateway.hasActiveCastMedia()

        // Mark the session as connecting and close any previous cast relay.
        gateway.markConnecting()
        gateway.closeCastRelay()

        // An empty ordering fails the cast before any address is resolved or sent.
        val ordered = orderedCastLines(now.lineKey, lines)
        if (ordered.isEmpty()) {
            gateway.failCast("这条片子没有可投屏的播放地址。")
            return
        }

        // A forced-offline request tries the download first. A false result falls through to the
        // online attempts: no content id, no completed source, no lineKey, or MISSING.
        if (now.forceOffline && playCompletedDownload(now, savedStatus)) return
        val playback = CastOnlinePlayback(
            resolve = { item, ownerLineKeys ->
                val index = ordered.indexOfFirst { it.key == item.lineKey }.coerceAtLeast(0)
                gateway.keepConnecting(castFetchStatus(index, ordered.size, ordered[index].name))
                val resolved = resolveMedia(context, item, ownerLineKeys, requireLocal = true)
                resolved?.let {
                    // mime stays null when CastMediaProfile cannot resolve a profile for the URL
                    // and protocol.
                    CastOnlineMedia(
                        url = it.url,
                        mime = CastMediaProfile.resolve(it.url, it.protocol)?.mimeType,
                        lineKey = it.lineKey,
                        retryUrl = it.retryUrl,
                        episodeIndex = it.episodeIndex,
                        headers = it.headers,
                    )
                }
            },
            send = { attempt ->
                sendOnline(
                    line = attempt.line,
                    url = attempt.url,
                    mime = attempt.mime,
                    replace = attempt.replace,
                    index = attempt.index,
                    total = attempt.total,
                    backup = attempt.backup,
                    headers = attempt.headers,
                )
            },
        )
        val result = playback.play(now, lines, positionMs, liveSameItem)

        // The fallback runs only on FAILED while the coroutine is still active. PLAYING already
        // set its status in sendOnline, and CANCELLED ends quietly.
        if (result.verdict == CastAttemptVerdict.FAILED && currentCoroutineContext().isActive) {
            // This picks the first line, in preference order, that has a completed download of
            // this episode.
            val local = ordered.firstOrNull { savedSource(now, it.key) != null }
            if (local == null) {
                // The message depends on whether any address was actually sent to the TV.
                if (result.attempted) gateway.failCast("这些播放地址电视都没播起来。") else gateway.failCast("这条片子没有可投屏的播放地址。")
                return
            }
            val message = if (result.attempted) {
                "播放地址电视都没播。正在把手机里已经下载的这一集投到电视"
            } else {
                savedStatus
            }
            val play = playSaved(now, local, message)
            // If the coroutine was cancelled or the send was cancelled, nothing is reported.
            if (!currentCoroutineContext().isActive || play.kind == SavedKind.CANCELLED) return
            when (play.kind) {
                SavedKind.PLAYING -> gateway.setCastStatus("电视已开始播放手机里的这一集")
                SavedKind.UNREACHABLE -> gateway.failCast("手机不在 Wi-Fi 上，电视访问不了手机里的视频。")
                else -> gateway.failCast("手机里的视频已经准备好，电视还是没播。请让手机和电视连同一个 Wi-Fi，不要用访客网络。")
            }
            return
        }
    }

    fun decline() {
        gateway.declineCastDownload()
    }

    @Suppress("unused")
    fun downloadAndCast() {
        gateway.failCast("这些播放地址电视都没播起来。")
    }

    /** Casts the completed download of this episode; false when no usable local copy was found. */
    private suspend fun playCompletedDownload(
        request: PlaybackRequest,
        statusMessage: String,
    ): Boolean {
        // Each missing piece returns false, which lets the caller continue with online playback.
        val contentId = request.downloadContentId?.takeIf { it.isNotBlank() } ?: return false
        if (JpFileDownloads.completedCastSource(context, contentId) == null) return false
        val lineKey = request.lineKey?.takeIf { it.isNotBlank() } ?: return false
        // This builds a choice from the request's own lineKey with a fixed display name.
        val local = CastLineChoice(lineKey, "当前线路", online = true)
        val result = playSaved(request, local, statusMessage)
        // Returns true on cancellation so that the caller does not start online attempts
        // afterwards.
        if (!currentCoroutineContext().isActive || result.kind == SavedKind.CANCELLED) return true
        when (result.kind) {
            SavedKind.PLAYING -> gateway.setCastStatus("电视已开始播放手机里的这一集")
            // MISSING means no prepared local file was found, so the online path runs instead.
            SavedKind.MISSING -> return false
            SavedKind.UNREACHABLE -> gateway.failCast("手机不在 Wi-Fi 上，电视访问不了手机里的视频。")
            else -> gateway.failCast("手机里的视频已经准备好，电视还是没播。请让手机和电视连同一个 Wi-Fi，不要用访客网络。")
        }
        return true
    }

    private suspend fun playSaved(
        request: PlaybackRequest,
        line: CastLineChoice,
        statusMessage: String,
    ): SavedPlay {
        // The result is MISSING when this line has no download content id for the request.
        val contentId = castDownloadContentId(request, line.key)
            ?: return SavedPlay(SavedKind.MISSING, soapAccepted = false)
        gateway.keepConnecting(statusMessage)
        // Prepare the cast file off the main thread, reporting progress as a percentage.
        val prepared = withContext(Dispatchers.IO) {
            JpFileDownloads.prepareCastVideo(context, contentId) { progress ->
                val percent = (progress * 100f).toInt().coerceIn(0, 100)
                gateway.setCastStatus("正在把这一集整理成电视能播放的文件 · $percent%")
            }
        } ?: return SavedPlay(SavedKind.MISSING, soapAccepted = false)
        // Cancellation during preparation is checked before the file is published.
        if (!currentCoroutineContext().isActive) return SavedPlay(SavedKind.CANCELLED, soapAccepted = false)
        val url = gateway.publishCastFile(prepared)
        // A null or blank URL means the phone could not serve the file, which is reported as
        // UNREACHABLE.
        if (url.isNullOrBlank()) return SavedPlay(SavedKind.UNREACHABLE, soapAccepted = false)
        gateway.keepConnecting("正在用手机向电视投屏")
        // Local sends always use video/mp4, replace the current item and set isMirror. The title
        // falls back to the request's title.
        val send = gateway.castUrl(
            url = url,
            mimeType = "video/mp4",
            title = title ?: request.title,
            subtitle = subtitle,
            startPositionMs = positionMs,
            replaceSameItem = true,
            isMirror = true,
        )
        // The mapping is exhaustive, and soapAccepted is carried through unchanged.
        val kind = when (send.verdict) {
            CastAttemptVerdict.PLAYING -> SavedKind.PLAYING
            CastAttemptVerdict.CANCELLED -> SavedKind.CANCELLED
            CastAttemptVerdict.FAILED -> SavedKind.FAILED
        }
        return SavedPlay(kind, soapAccepted = send.soapAccepted)
    }

    /** Local cast source of this episode's completed download on the given line, or null. */
    private fun savedSource(request: PlaybackRequest, lineKey: String): String? {
        // Returns null when there is no content id or no completed download for that line.
        val contentId = castDownloadContentId(request, lineKey) ?: return null
        return JpFileDownloads.completedCastSource(context, contentId)
    }

    private suspend fun sendOnline(
        line: CastLineChoice,
        url: String,
        mime: String?,
        replace: Boolean,
        index: Int,
        total: Int,
        backup: Boolean = false,
        headers: Map<String, String> = emptyMap(),
    ): CastAttemptResult {
        // A blank line name falls back to a generic label only in the backup message.
        // castSendStatus receives the raw name.
        val lineName = line.name.trim().ifEmpty { "这条线路" }
        gateway.keepConnecting(
            if (backup) {
                "「$lineName」这个地址电视没接住，正在试备用地址"
            } else {
                castSendStatus(index, total, line.name)
            },
        )
        val result = gateway.castOnlineUrl(
            url = url,
            mime = mime,
            title = title ?: request?.title,
            subtitle = subtitle,
            positionMs = positionMs,
            replaceSameItem = replace,
            headers = headers,
        )
        // Only a PLAYING verdict records the line against the selected device and sets the playing
        // status.
        if (result.verdict == CastAttemptVerdict.PLAYING) {
            CastLineMemory.remember(context, gateway.selectedDeviceId(), line.key, line.name)
            gateway.setCastStatus(castPlayingStatus(line.name))
        }
        return result
    }
}
