/*
 * Builds the network-free parts of casting: per-line download ids, the line list offered in the
 * cast dialog, step-numbered status text, and a verdict from one sample of the TV's state.
 * castDownloadContentId writes a ":line:<key>" suffix, and lineKeyFromDownloadContentId reads it
 * back. castPlanKey falls back to reading that suffix when the request carries no lineKey.
 * castWatchSample is meant to be called repeatedly, passing the previous sample's position, so
 * that forward progress can count as playback.
 */
package com.jp.runtime.shell

const val CAST_DECLINED = "已留在手机播放。"
const val CAST_DOWNLOADING = "正在下载这一集，完成后用手机投屏"
const val CAST_DOWNLOAD_FAILED = "下载没有完成，暂时不能改由手机投屏。"
const val CAST_DOWNLOAD_OFFER = "这些播放地址电视都没播起来。下载这一集到手机后，用手机投到电视？"
const val CAST_FILE_FAILED = "这一集已经下载，但还不能整理成电视能直接播放的文件。"
const val CAST_LAN_STARTING = "正在用手机向电视投屏"
const val CAST_LAN_FAILED = "手机里的视频已经准备好，电视还是没播。请让手机和电视连同一个 Wi-Fi，不要用访客网络。"
const val CAST_LINES_FAILED = "这些播放地址电视都没播起来。"
const val CAST_LOCAL_MISSED = "电视没有播手机里的视频，正在试线路上的播放地址"
const val CAST_LOCAL_READY = "这一集已经下载在手机里，正在投到电视"
const val CAST_NEED_WIFI = "手机不在 Wi-Fi 上，电视访问不了手机里的视频。"
const val CAST_NO_MEDIA = "这条片子没有可投屏的播放地址。"
const val CAST_PREPARING_FILE = "正在把这一集整理成电视能播放的文件"
const val CAST_SAVED_EPISODE = "播放地址电视都没播。正在把手机里已经下载的这一集投到电视"
const val CAST_SENT = "已发送到电视"

/** 这一集在该线路下的下载 id；原 id 已指向这条线路时直接用它。 */
fun castDownloadContentId(request: PlaybackRequest, lineKey: String): String? {
    if (request.workId <= 0 || lineKey.isBlank()) return null
    // An existing id is reused only if it already ends with ":line:<lineKey>"; otherwise a new id
    // is built, e.g. workId 42, episodeKey "3", lineKey "b" gives "work:42:episode:3:line:b".
    request.downloadContentId?.takeIf { it.isNotBlank() && it.endsWith(":line:$lineKey") }
        ?.let { return it }
    // A non-blank episodeKey wins over episodeIndex; with neither, no id can be built and null is
    // returned.
    val episode = request.episodeKey?.takeIf { it.isNotBlank() } ?: request.episodeIndex?.toString()
        ?: return null
    // The zone is carried over from the old id's prefix, so a "short:" id stays short; a null id
    // or any other prefix becomes "work".
    val zone = with(request.downloadContentId.orEmpty()) {
        when {
            startsWith("short:") -> "short"
            startsWith("adult:") -> "adult"
            else -> "work"
        }
    }
    return "$zone:${request.workId}:episode:$episode:line:$lineKey"
}

/** 请求所用的线路 key；没传时从 downloadContentId 末段推回。 */
fun castPlanKey(request: PlaybackRequest): String? =
    request.lineKey?.takeIf { it.isNotBlank() } ?: lineKeyFromDownloadContentId(request.downloadContentId)

/** downloadContentId 末段的线路 id（属性没传时的回推口）。 */
fun lineKeyFromDownloadContentId(contentId: String?): String? {
    if (contentId.isNullOrBlank()) return null
    // lastIndexOf takes the final ":line:" segment, so "work:1:episode:2:line:x" yields "x"; a
    // trailing ":line:" with nothing after it yields null.
    val i = contentId.lastIndexOf(":line:")
    return if (i < 0) null else contentId.substring(i + ":line:".length).takeIf { it.isNotBlank() }
}

/** 标记为排除的线路和「彩蛋」线路不参与投屏。 */
fun isCastExcludedLine(lineName: String, excluded: Boolean = false): Boolean =
    excluded || lineName.trim() == "彩蛋"

/**
 * 投屏弹窗里的线路单：当前线路排第一，其余可播线路追在后面。彩蛋、被排除、
 * 不可播、没 key 的线路不给选。
 */
fun orderedCastLines(preferredKey: String?, all: List<CastLineChoice>): List<CastLineChoice> {
    // Blank keys are dropped, and for duplicate keys only the first entry is kept.
    val unique = all.filter { it.key.isNotBlank() }.distinctBy { it.key }
    // A preferred key that is not among the choices still gets a placeholder entry marked
    // available. The preferred entry is never filtered for availability or exclusion; only the
    // others are.
    val preferred = unique.firstOrNull { it.key == preferredKey }
        ?: preferredKey?.takeIf { it.isNotBlank() }?.let {
            CastLineChoice(it, "当前线路", available = true)
        }
    val others = unique.filter { it.available && it.key != preferred?.key && !isCastExcludedLine(it.name, it.excluded) }
    return listOfNotNull(preferred) + others
}

/**
 * The step is 1-based and the total is raised to at least the step, so index 4 with total 3 shows
 * "· 5/5".
 */
private fun castStep(index: Int, total: Int): String {
    val step = index + 1
    return "· $step/${maxOf(step, total)}"
}

fun castSendStatus(index: Int, total: Int, lineName: String): String {
    val name = lineName.trim().ifBlank { "这条线路" }
    val step = castStep(index, total)
    // Index 0 or below means the current line; a later index means an earlier address did not
    // play.
    return if (index <= 0) "正在把当前线路「$name」发给电视 $step"
    else "这条播放地址电视没播，正在试「$name」 $step"
}

fun castFetchStatus(index: Int, total: Int, lineName: String): String {
    val name = lineName.trim().ifBlank { "这条线路" }
    val step = castStep(index, total)
    return if (index <= 0) "正在获取当前线路「$name」的最新播放地址 $step"
    else "正在获取「$name」的最新播放地址 $step"
}

/** 电视端当前曲目是否就是这一集。 */
fun castTrackMatches(episodeUrl: String, currentTrackUrl: String?): Boolean =
    !currentTrackUrl.isNullOrBlank() && currentTrackUrl == episodeUrl

/**
 * 根据电视的一次状态采样判断：已出错、已在播这一集，还是继续等。
 * 电视没报当前曲目时，用 [assumeTrackMatches] 代替曲目比对。
 */
fun castWatchSample(
    transportState: String?,
    transportStatus: String?,
    currentTrackUrl: String?,
    episodeUrl: String,
    position: Long,
    previousPosition: Long?,
    assumeTrackMatches: Boolean = false,
): CastWatch {
    // An error status wins over any state, track or position.
    if (transportStatus.equals("ERROR_OCCURRED", ignoreCase = true)) return CastWatch.FAILED
    val playing = transportState == "PLAYING" || transportState == "RECORDING"
    // assumeTrackMatches decides only when the TV reports no track URL at all.
    val onEpisode = if (!currentTrackUrl.isNullOrBlank()) {
        castTrackMatches(episodeUrl, currentTrackUrl)
    } else {
        assumeTrackMatches
    }
    if (playing && onEpisode) return CastWatch.PLAYING
    // 播放进度比上次采样往前走了，也算在播
    if (previousPosition != null && position > previousPosition && onEpisode) return CastWatch.PLAYING
    // A null previous position, a stalled position or a different track all keep waiting.
    return CastWatch.WAIT
}

fun castPlayingStatus(lineName: String): String =
    "电视已用「${lineName.trim().ifBlank { "这条线路" }}」开始播放。"
