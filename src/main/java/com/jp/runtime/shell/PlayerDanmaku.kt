/*
 * Shows a danmaku overlay during playback and provides its helpers. The composable polls the
 * playback position, turns it into 30-second segments, and loads each segment's cues from a cached
 * feed for that episode. It then pushes those cues, together with the user's own sent cues, into a
 * DanmakuCanvasView. Shared state lives on PlayerDanmakuGate, which is reset whenever the work,
 * episode or line changes. Feeds fetch text through the encrypted API client, where any failure
 * becomes null, and sending cleans up the mode, color and time before passing a payload to
 * PlayerDanmakuSubmission.
 */
package com.jp.runtime.shell

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.jp.bootstrap.internal.dgpjkntbypx
import com.jp.bootstrap.internal.m5
import com.jp.bootstrap.internal.u30
import com.jp.runtime.web.RuntimeApiEndpoint
import com.jp.runtime.web.RuntimeEncryptedApiClient
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.delay

private const val DANMAKU_ENABLED = "enabled"

private const val DANMAKU_PREFS = "jp-player-danmaku"

/**
 * Shared by the whole process, so recompositions and returning to the same episode reuse one feed
 * for each DanmakuFeedKey.
 */
private val nativeDanmakuFeeds = PlayerDanmakuFeedStore()

@Composable
fun PlayerDanmakuOverlay(
    workId: Long,
    episodeIndex: Int?,
    lineKey: String?,
    player: u30?,
    playbackPositionMs: Long,
    modifier: Modifier = Modifier,
    view: DanmakuCanvasView? = null,
) {
    val context = LocalContext.current
    val enabled = PlayerDanmakuGate.enabled
    val look = PlayerDanmakuGate.look
    val latestEnabled by rememberUpdatedState(enabled)
    val latestPlaybackPositionMs by rememberUpdatedState(playbackPositionMs)

    LaunchedEffect(Unit) {
        PlayerDanmakuGate.ensure(context)
    }

    // The draft is cleared only when the work changes, so moving to another episode or line of the
    // same work keeps it. Sent cues are always cleared because they belong to the previous
    // episode.
    LaunchedEffect(workId, episodeIndex, lineKey) {
        if (PlayerDanmakuGate.workId != workId) {
            PlayerDanmakuGate.draft = ""
        }
        PlayerDanmakuGate.workId = workId
        PlayerDanmakuGate.episodeIndex = episodeIndex
        PlayerDanmakuGate.lineKey = lineKey
        PlayerDanmakuGate.sentCues = emptyList()
    }

    // Without a valid work and episode only an externally supplied view is switched off.
    if (workId <= 0L || episodeIndex == null || episodeIndex < 0) {
        SideEffect {
            view?.setOverlayEnabled(false)
        }
        return
    }

    // externalVisible is part of the key, so toggling that look setting gives a separate cached
    // feed.
    val feed = remember(workId, episodeIndex, lineKey, look.externalVisible) {
        nativeDanmakuFeed(
            context = context,
            workId = workId,
            episodeIndex = episodeIndex,
            lineKey = lineKey,
            externalVisible = look.externalVisible,
        )
    }
    var remoteCues by remember(feed) { mutableStateOf(emptyList<PlayerDanmakuCue>()) }
    // Index of the 30-second segment the playback position is in.
    var segment by remember(feed) { mutableIntStateOf(-1) }
    // Restarts when the feed, player or enabled changes, and polls every 250 ms. The position
    // comes from tqro when player is given, otherwise from the latest passed-in value, and is
    // clamped at zero. For example, 75,000 ms gives segment 2.
    LaunchedEffect(feed, player, enabled) {
        if (!enabled) return@LaunchedEffect
        while (true) {
            val position = (if (player != null) (player as dgpjkntbypx).tqro() else latestPlaybackPositionMs)
                .coerceAtLeast(0L)
            PlayerDanmakuGate.positionMs = position
            segment = (position / 30_000L).toInt()
            delay(250L)
        }
    }
    val latestSegment by rememberUpdatedState(segment)
    // snapshotFlow emits only when the pair changes, so the feed is asked once per segment
    // crossing or re-enable, not on every 250 ms poll.
    LaunchedEffect(feed) {
        snapshotFlow { latestEnabled to latestSegment }.collect { (isEnabled, currentSegment) ->
            if (isEnabled && currentSegment >= 0) {
                remoteCues = feed.load(currentSegment)
            }
        }
    }
    val sentCues = PlayerDanmakuGate.sentCues
    val cues = remoteCues
    // A caller-supplied view is driven directly, and no AndroidView is created for it.
    if (view != null) {
        SideEffect {
            view.setOverlayEnabled(enabled)
            if (enabled) {
                view.update(player, OfflinePlaybackBridge::positionMs, cues, sentCues, look)
            }
        }
        return
    }
    // The update block runs again whenever enabled, cues, sentCues or look change, and onRelease
    // lets the view free its resources when it leaves composition.
    AndroidView(
        factory = { viewContext -> DanmakuCanvasView(viewContext) },
        modifier = modifier,
        onRelease = { overlay -> overlay.release() },
        update = { overlay ->
            overlay.setOverlayEnabled(enabled)
            if (enabled) {
                overlay.update(player, OfflinePlaybackBridge::positionMs, cues, sentCues, look)
            }
        },
    )
}

private val DANMAKU_AREAS = setOf("quarter", "half", "three", "full")

/**
 * Returns true when no value has been stored yet.
 */
internal fun playerDanmakuEnabled(context: Context): Boolean =
    context.getSharedPreferences(DANMAKU_PREFS, Context.MODE_PRIVATE)
        .getBoolean(DANMAKU_ENABLED, true)

/**
 * apply() writes asynchronously, so this returns before the value reaches disk.
 */
internal fun setPlayerDanmakuEnabled(context: Context, enabled: Boolean) {
    context.getSharedPreferences(DANMAKU_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(DANMAKU_ENABLED, enabled)
        .apply()
}

internal suspend fun sendPlayerDanmaku(
    context: Context,
    workId: Long,
    episodeIndex: Int,
    lineKey: String?,
    text: String,
    timeMs: Int,
    mode: String = "scroll",
    color: String = "#FFFFFF",
) = PlayerDanmakuSubmission.send(
    m5().apply {
        wmnqnvqxi(text.trim(), "text")
        wmnqnvqxi(timeMs.coerceAtLeast(0), "time_ms")
        // Any mode other than top or bottom falls back to scroll.
        wmnqnvqxi(if (mode == "top" || mode == "bottom") mode else "scroll", "mode")
        // A color that does not match DANMAKU_COLOR falls back to white.
        wmnqnvqxi(if (DANMAKU_COLOR.matches(color)) color else "#FFFFFF", "color")
        // A null or blank line key is left out of the payload entirely.
        lineKey?.takeIf { it.isNotBlank() }?.let { wmnqnvqxi(it, "line_key") }
        wmnqnvqxi(workId, "workId")
        wmnqnvqxi(episodeIndex, "episodeIndex")
        wmnqnvqxi(timeMs.coerceAtLeast(0), "timeMs")
    },
)

internal fun danmakuModeEnabled(mode: String, look: DanmakuLook): Boolean =
    when (mode) {
        "top" -> look.top
        "bottom" -> look.bottom
        else -> look.scroll
    }

/**
 * Uses exact float equality, so only the listed values get their own label. Anything else,
 * including 5f, gets the default label.
 */
internal fun danmakuSpeedLabel(speed: Float): String =
    when (speed) {
        10f -> "极慢"
        7.5f -> "较慢"
        2.5f -> "较快"
        1f -> "极快"
        else -> "适中"
    }

/**
 * Listed in the same order as the labels in danmakuSpeedLabel.
 */
internal val DANMAKU_SPEEDS = listOf(10f, 7.5f, 5f, 2.5f, 1f)

// Sent cues come first; remote cues that repeat a sent one are dropped.
internal fun mergePlayerDanmaku(
    remoteCues: List<PlayerDanmakuCue>,
    sentCues: List<PlayerDanmakuCue>,
): List<PlayerDanmakuCue> {
    // Sent cues are keyed by postedTimeMs and remote cues by timeMs. A sent cue posted at 12,000
    // with mode scroll and text hi gives 12000|scroll|hi, so a remote cue with the same three
    // values is dropped.
    val sentKeys = HashSet<String>()
    for (cue in sentCues) {
        sentKeys.add("${cue.postedTimeMs}|${cue.mode}|${cue.text}")
    }
    val remaining = remoteCues.filter { cue ->
        !sentKeys.contains("${cue.timeMs}|${cue.mode}|${cue.text}")
    }
    return sentCues + remaining
}

private fun nativeDanmakuFeed(
    context: Context,
    workId: Long,
    episodeIndex: Int,
    lineKey: String?,
    externalVisible: Boolean,
): PlayerDanmakuFeed {
    val appContext = context.applicationContext
    val feedKey = DanmakuFeedKey(workId, episodeIndex, lineKey, externalVisible)
    return nativeDanmakuFeeds.get(feedKey) {
        // The line key is URL-encoded as UTF-8, and a null or blank key adds no query string.
        val query = lineKey?.takeIf { it.isNotBlank() }?.let {
            "?line_key=${URLEncoder.encode(it, "UTF-8")}"
        }.orEmpty()
        val path = "/api/v1/works/$workId/episodes/$episodeIndex/danmaku"
        PlayerDanmakuFeed(
            loadPayload = { apiText(appContext, path + query) },
            loadExternalPayload = { apiText(appContext, path + query) },
            loadExternalConfig = { url -> apiText(appContext, url) },
            absoluteUrl = { value -> absoluteDanmakuUrl(appContext, value) },
            externalVisible = externalVisible,
        )
    }
}

private fun absoluteDanmakuUrl(context: Context, value: String): String {
    // Full URLs, and values that do not begin with a slash, are returned unchanged; only
    // root-relative paths get resolved.
    if (value.startsWith("http://") || value.startsWith("https://") || !value.startsWith("/")) return value
    val origin = runCatching { RuntimeApiEndpoint.origin(context) }.getOrNull()
        ?.substringBeforeLast('/')
        .orEmpty()
    if (origin.isEmpty()) return value
    return URL(URL(origin), value).toString()
}

/**
 * Returns null when the exchange throws, when the status falls outside 200 to 299, or when
 * decoding fails, so the feed sees just one outcome for "no data".
 */
private fun apiText(context: Context, path: String): String? {
    val response = runCatching {
        RuntimeEncryptedApiClient.exchange(context, path, "GET", null, logIntent = true)
    }.getOrNull() ?: return null
    if (response.status !in 200..299) return null
    return runCatching { decodeDanmakuBody(response.body) }.getOrNull()
}
