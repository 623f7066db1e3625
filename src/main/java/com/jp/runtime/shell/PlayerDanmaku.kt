/*
 * Shows a danmaku overlay during playback and provides its helpers. The composable polls the
 * playback position, turns it into 30-second windows, and keeps the cues of the current window
 * loaded from a cached feed for that episode through playerDanmakuOverlayLoop. It then pushes those cues, together with the user's own sent cues, into a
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import com.jp.runtime.shell.PlayerDanmakuContentKt.decodeDanmakuBody
import com.jp.runtime.web.RuntimeApiEndpoint
import com.jp.runtime.web.RuntimeEncryptedApiClient
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.delay
import org.json.JSONObject

private const val DANMAKU_ENABLED = "enabled"

private const val DANMAKU_PREFS = "jp-player-danmaku"

/**
 * Shared by the whole process, so recompositions and returning to the same episode reuse one feed
 * for each DanmakuFeedKey.
 */
private val nativeDanmakuFeeds = PlayerDanmakuFeedStore()

@Composable
internal fun PlayerDanmakuOverlay(
    workId: Long,
    episodeIndex: Int?,
    lineKey: String?,
    player: Player?,
    playbackPositionMs: Long,
    modifier: Modifier = Modifier,
    view: DanmakuCanvasView? = null,
) {
    val context = LocalContext.current
    val enabled = PlayerDanmakuGate.INSTANCE.enabled
    val look = PlayerDanmakuGate.INSTANCE.look
    val latestEnabled = rememberUpdatedState(enabled)
    val latestPlaybackPositionMs by rememberUpdatedState(playbackPositionMs)

    LaunchedEffect(Unit) {
        PlayerDanmakuGate.INSTANCE.ensure(context)
    }

    // The draft is cleared only when the work changes, so moving to another episode or line of the
    // same work keeps it. Sent cues are always cleared because they belong to the previous
    // episode.
    LaunchedEffect(workId, episodeIndex, lineKey) {
        if (PlayerDanmakuGate.INSTANCE.workId != workId) {
            PlayerDanmakuGate.INSTANCE.draft = ""
        }
        PlayerDanmakuGate.INSTANCE.workId = workId
        PlayerDanmakuGate.INSTANCE.episodeIndex = episodeIndex
        PlayerDanmakuGate.INSTANCE.lineKey = lineKey
        PlayerDanmakuGate.INSTANCE.sentCues = emptyList()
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
    val remoteCues = remember(feed) { mutableStateOf(emptyList<PlayerDanmakuCue>()) }
    // Index of the 30-second window the playback position is in.
    val segment = remember(feed) { mutableIntStateOf(-1) }
    // Restarts when the feed, player or enabled changes, and polls every 250 ms. The position
    // comes from the player when one is given, otherwise from the latest passed-in value, and is
    // clamped at zero. For example, 75,000 ms gives window 2.
    LaunchedEffect(feed, player, enabled) {
        if (!enabled) return@LaunchedEffect
        while (true) {
            val position = (if (player != null) player.currentPosition else latestPlaybackPositionMs)
                .coerceAtLeast(0L)
            PlayerDanmakuGate.INSTANCE.positionMs = position
            segment.intValue = (position / 30_000L).toInt()
            delay(250L)
        }
    }
    // The loop asks the feed once per window crossing or re-enable, and again when the feed's
    // retry delay comes due, not on every 250 ms poll.
    LaunchedEffect(feed) {
        playerDanmakuOverlayLoop(feed, segment, latestEnabled, remoteCues)
    }
    val sentCues = PlayerDanmakuGate.INSTANCE.sentCues
    val cues = remoteCues.value
    // A caller-supplied view is driven directly, and no AndroidView is created for it.
    if (view != null) {
        SideEffect {
            view.setOverlayEnabled(enabled)
            if (enabled) {
                view.update(player, OfflinePlaybackBridge.INSTANCE::positionMs, cues, sentCues, look)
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
                overlay.update(player, OfflinePlaybackBridge.INSTANCE::positionMs, cues, sentCues, look)
            }
        },
    )
}

@JvmField
internal val DANMAKU_AREAS = setOf("quarter", "half", "three", "full")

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
    JSONObject().apply {
        put("text", text.trim())
        put("time_ms", timeMs.coerceAtLeast(0))
        // Any mode other than top or bottom falls back to scroll.
        put("mode", if (mode == "top" || mode == "bottom") mode else "scroll")
        // A color that does not match DANMAKU_COLOR falls back to white.
        put("color", if (PlayerDanmakuContentKt.getDANMAKU_COLOR().matches(color)) color else "#FFFFFF")
        // A null or blank line key is left out of the payload entirely.
        lineKey?.takeIf { it.isNotBlank() }?.let { put("line_key", it) }
        put("workId", workId)
        put("episodeIndex", episodeIndex)
        put("timeMs", timeMs.coerceAtLeast(0))
    },
)

/**
 * Sends the draft at the current playback position with the look's send mode and color. A blank
 * draft, or no episode, sends nothing and gives null. On success the draft is cleared and the
 * comment shows at once as the viewer's own cue, posted at the send time; a failure keeps the
 * draft and comes back as the failed Result for the editor to report.
 */
internal suspend fun sendPlayerDanmakuDraft(context: Context): Result<Unit>? {
    val gate = PlayerDanmakuGate.INSTANCE
    val text = gate.draft.trim()
    val episodeIndex = gate.episodeIndex
    if (text.isEmpty() || episodeIndex == null) return null
    val look = gate.look
    val at = gate.positionMs.toInt()
    return sendDanmakuCatching(context, gate.workId to gate.lineKey, episodeIndex, text, at, look.sendMode, look.sendColor)
        .onSuccess {
            gate.draft = ""
            gate.sentCues = gate.sentCues +
                PlayerDanmakuCue(gate.positionMs.toInt(), look.sendMode, look.sendColor, text, isOwn = true, postedTimeMs = at)
        }
}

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
        val prefix = "/api/v1/works/$workId/episodes/$episodeIndex/danmaku"
        PlayerDanmakuFeed(
            source = SourceFeed(appContext, prefix, query)::invoke,
            manifest = ManifestFeed(appContext, prefix, query)::invoke,
            segment = UrlFeed(appContext)::invoke,
            external = ExternalFeed(appContext)::invoke,
            includeExternal = externalVisible,
        )
    }
}

internal fun absoluteDanmakuUrl(context: Context, value: String): String {
    // Full URLs, and values that do not begin with a slash, are returned unchanged; only
    // root-relative paths get resolved.
    if (value.startsWith("http://") || value.startsWith("https://") || !value.startsWith("/")) return value
    val origin = runCatching { RuntimeApiEndpoint.INSTANCE.origin(context) }.getOrNull().orEmpty()
    if (origin.isEmpty()) return value
    return URL(URL(origin), value).toString()
}

/**
 * Returns null when the exchange throws, when the status falls outside 200 to 299, or when
 * decoding fails, so the feed sees just one outcome for "no data".
 */
internal fun apiText(context: Context, path: String): String? {
    val response = runCatching {
        RuntimeEncryptedApiClient.exchange(context, path, "GET", null, logIntent = true)
    }.getOrNull() ?: return null
    if (response.status !in 200..299) return null
    return runCatching { decodeDanmakuBody(response.body) }.getOrNull()
}
