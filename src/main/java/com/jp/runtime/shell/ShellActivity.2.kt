package com.jp.runtime.shell

import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.viewinterop.AndroidView
import com.jp.runtime.shell.internal.ShellContentSlot
import com.jp.runtime.web.TrustedLocalWebRuntime
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

const val FULL_DOWNLOAD_QUERY_LIMIT = 200

/**
 * A null or blank contentId means a query over all downloads, which uses the fixed limit of 200.
 * With contentId "a1" and requestedLimit 20, the limit stays 20.
 */
internal fun effectiveDownloadQueryLimit(contentId: String?, requestedLimit: Int): Int =
    if (contentId.isNullOrBlank()) FULL_DOWNLOAD_QUERY_LIMIT else requestedLimit

/**
 * This reports an empty, idle state. All counts are zero, nothing is paused and the item list is
 * empty, while the caller's request id, content id, offset and limit are echoed back.
 */
internal fun idleDownloadQuerySnapshot(requestId: String?, contentId: String?, offset: Int, limit: Int): JSONObject = JSONObject()
    .put("protocol", 1)
    .put("revision", 0)
    .put("generated_at_ms", 0L)
    .put("ok", true)
    .put("event", "query")
    .put("request_id", requestId ?: JSONObject.NULL)
    .put("content_id", contentId ?: JSONObject.NULL)
    .put("downloads_paused", false)
    .put("waiting_for_requirements", false)
    .put("not_met_requirements", 0)
    .put("cache_bytes", 0L)
    .put("offset", offset)
    .put("limit", limit)
    .put("total", 0)
    .put("truncated", false)
    .put("items", JSONArray())

internal fun rejectedDownloadSnapshot(message: String?): JSONObject = JSONObject()
    .put("protocol", 1)
    .put("revision", 0)
    .put("ok", false)
    .put("event", "command_rejected")
    .put("request_id", message ?: JSONObject.NULL)
    .put("error", "download_host_unavailable")
    .put("items", JSONArray())

// 어떤 다운로드 명령도 여기서 호스트 서비스를 시작하지 않는다.
internal fun downloadCommandStartsHostService(kind: String): Boolean = when (kind) {
    "query",
    "add",
    "pause",
    "resume",
    "remove" -> false
    else -> false
}

/**
 * downloadCommandStartsHostService returns false for every kind, so this always yields Skip and
 * never reads downloadReady.
 */
internal fun downloadHostStartDecision(kind: String, downloadReady: Boolean): DownloadHostStart {
    if (!downloadCommandStartsHostService(kind)) return DownloadHostStart.Skip
    return if (downloadReady) DownloadHostStart.Now else DownloadHostStart.Defer
}

/**
 * Surrounding whitespace is trimmed, and a null or all-blank message yields null. For example, "
 * abc " becomes PlayerDownloadQuery("abc", 1).
 */
internal fun playerDownloadQuery(message: String?): PlayerDownloadQuery? =
    message?.trim()?.takeIf { it.isNotEmpty() }?.let { PlayerDownloadQuery(it, 1) }

/**
 * optString returns "" for missing keys, so an absent field never marks playback as adult.
 */
internal fun adultPlaybackAllowed(message: JSONObject, unlocked: Boolean): Boolean =
    adultPlaybackAllowed(
        adult = message.optBoolean("adult", false),
        kind = message.optString("kind"),
        downloadContentId = message.optString("downloadContentId"),
        downloadTrackingContentId = message.optString("downloadTrackingContentId"),
        unlocked = unlocked
    )

internal fun adultPlaybackAllowed(
    adult: Boolean,
    kind: String,
    downloadContentId: String,
    downloadTrackingContentId: String,
    unlocked: Boolean
): Boolean {
    // Unlocking overrides every adult marker below.
    if (unlocked) return true
    // Any single marker blocks playback. kind is compared ignoring case, but the "adult:" prefix
    // check is case-sensitive.
    return !(adult || kind.equals("adult", ignoreCase = true) || downloadContentId.startsWith("adult:") || downloadTrackingContentId.startsWith("adult:"))
}

/**
 * Only these four phases keep the screen on, and any unknown phase lets it sleep.
 */
internal fun runtimeUpdatePhaseKeepsScreenAwake(phase: String): Boolean = when (phase) {
    "checking",
    "downloading",
    "verifying",
    "applying" -> true
    else -> false
}

// 현재 태스크를 마지막에 두고, 중복 없이 종료 순서를 정한다.
internal fun orderedApplicationTaskIdsForExit(currentTaskId: Int, taskIds: Collection<Int>): List<Int> =
    taskIds.distinct().sortedBy { if (it == currentTaskId) 1 else 0 }

private const val BRAND_SPLASH_MAX_HOLD_MS = 6_000L
private const val HOST_COVER_FADE_OUT_MS = 360
private const val BRAND_TO_WEB_FADE_MS = 160

@Composable
internal fun AppShell(
    webRuntime: TrustedLocalWebRuntime,
    content: ShellContentSlot,
    onHostCoverGone: () -> Unit,
    attachWebView: FrameLayout.() -> Unit,
    onBack: () -> Unit
) {
    BackHandler(onBack = onBack)

    var splashHeld by remember { mutableStateOf(true) }
    var splashOnScreen by remember { mutableStateOf(true) }
    var hostCoverOnScreen by remember { mutableStateOf(true) }
    val hostCoverAlpha = remember { Animatable(1f) }

    // The listener is cleared on dispose so a late release cannot write into state that has left
    // composition. A new webRuntime re-registers it.
    DisposableEffect(webRuntime) {
        webRuntime.setOnSplashReleasedListener { splashHeld = false }
        onDispose {
            webRuntime.setOnSplashReleasedListener(null)
        }
    }

    LaunchedEffect(Unit) {
        // 두 프레임을 기다린 뒤 호스트 커버를 페이드아웃한다.
        withFrameNanos { }
        withFrameNanos { }
        hostCoverAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = HOST_COVER_FADE_OUT_MS,
                easing = FastOutSlowInEasing
            )
        )
        // This runs only if the fade finished. If the effect is cancelled first, onHostCoverGone
        // is never called.
        hostCoverOnScreen = false
        onHostCoverGone()
    }

    val splashAlpha = remember { Animatable(1f) }

    LaunchedEffect(splashHeld) {
        // This reruns whenever splashHeld changes, but only fades once the splash has been
        // released.
        if (splashHeld) return@LaunchedEffect

        splashAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = BRAND_TO_WEB_FADE_MS,
                easing = FastOutSlowInEasing
            )
        )
        splashOnScreen = false
    }

    LaunchedEffect(webRuntime) {
        // 웹 쪽에서 스플래시를 해제하지 않아도 오버레이가 계속 남지 않도록 한다.
        delay(BRAND_SPLASH_MAX_HOLD_MS)
        // This skips the forced release when the web side already released the splash.
        if (splashHeld) {
            webRuntime.releaseSplashOverlay()
        }
    }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AppShellDesign.brandDefault,
            background = AppShellDesign.surfaceBase
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = AppShellDesign.surfaceBase
        ) {
            Box(
                modifier = Modifier.fillMaxSize().background(AppShellDesign.surfaceBase)
            ) {
                // update runs again on recomposition, so attachTo and attachWebView must tolerate
                // repeated calls with the same layout.
                AndroidView(
                    factory = { context ->
                        val layout = FrameLayout(context)
                        webRuntime.attachTo(layout)
                        attachWebView(layout)
                        layout
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { layout ->
                        webRuntime.attachTo(layout)
                        attachWebView(layout)
                    }
                )

                // Later Box children draw on top, so the host cover sits above the splash, which
                // sits above the web view.
                if (splashOnScreen) {
                    BrandSplashOverlay(
                        content,
                        Modifier.fillMaxSize().graphicsLayer { alpha = splashAlpha.value }
                    )
                }

                if (hostCoverOnScreen) {
                    HostSplashCover(
                        Modifier.fillMaxSize().graphicsLayer { alpha = hostCoverAlpha.value }
                    )
                }
            }
        }
    }
}
