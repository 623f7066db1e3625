/*
 * Overlays a player with a touch layer that turns gestures into seek, volume, brightness, speed
 * and rewind changes, and draws the matching HUD. A GestureDetector driven by GestureListener
 * handles taps and long press. The pointer filter handles swipes: ACTION_DOWN snapshots a baseline
 * into the tracker, ACTION_MOVE picks one mode per touch and applies it, and ACTION_UP or CANCEL
 * commits or undoes the result. Per-session state is keyed by the adapter's sessionKey, and a weak
 * map keeps the locked speed. A main-looper handler times HUD clearing and rewind ticks.
 */
@file:JvmName("JpPlayerGestureChromeKt")

package com.jp.runtime.shell

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.activity.ComponentActivity
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import java.util.WeakHashMap
import kotlin.math.absoluteValue

// Keeps the locked playback speed per player session across recompositions.
private val playerGestureSessions = WeakHashMap<Any, PlayerGestureSession>()

/**
 * Everything remembered with sessionKey is rebuilt when the key changes, so a new session starts
 * with a fresh tracker, no HUD and a new ticker.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun JpPlayerGestureLayer(
    adapter: PlayerGestureAdapter,
    activity: ComponentActivity,
    onTap: () -> Unit,
    gesturesEnabled: Boolean = true,
    swipeGesturesEnabled: Boolean = true,
    onGestureActiveChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val sessionKey = adapter.sessionKey
    val rootState = remember(sessionKey) { mutableStateOf<PlayerGestureHud?>(null) }
    // Reading the state here lets a HUD change recompose the overlay below.
    val hud = rootState.value
    val audioManager = remember(activity) { activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val tracker = remember(sessionKey) { PlayerGestureTracker() }
    // getOrPut returns the existing session for an equal key, so a locked speed outlives this
    // composition while the key is still reachable elsewhere.
    val session = remember(sessionKey) { playerGestureSession(sessionKey) }
    // The handler is named clearHud, but it also runs the rewind ticks. Both post to the main
    // thread.
    val clearHud = remember(activity) { Handler(Looper.getMainLooper()) }
    // Touch slop is in pixels and never below 80. For example, a system slop of 24 gives 80.
    val touchSlop = remember(activity) { maxOf(ViewConfiguration.get(activity).scaledTouchSlop.toFloat(), 80f) }
    val clearHudRunnable = remember(sessionKey) { Runnable { rootState.value = null } }
    val rewindTicker = remember(sessionKey) { RewindTicker(tracker, adapter, clearHud) }
    // When the key changes or the layer leaves composition, pending ticks and clears are cancelled
    // and the gesture is reported inactive.
    DisposableEffect(sessionKey) {
        SessionDisposable(clearHud, rewindTicker, clearHudRunnable, onGestureActiveChange)
    }
    // The listener copies gesturesEnabled and the callbacks by value, so each one must be a key
    // here or the detector would keep stale values.
    val gestureDetector = remember(onTap, adapter, gesturesEnabled, onGestureActiveChange, sessionKey) {
        GestureDetector(
            activity,
            GestureListener(
                onTap,
                gesturesEnabled,
                tracker,
                adapter,
                clearHud,
                clearHudRunnable,
                rootState,
                activity,
                onGestureActiveChange,
                rewindTicker,
                session,
            ),
        )
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { size ->
                tracker.width = size.width.coerceAtLeast(1)
                tracker.height = size.height.coerceAtLeast(1)
            },
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInteropFilter { event ->
                    gestureDetector.onTouchEvent(event)
                    // With gestures off, only the detector acts. The end of each touch still
                    // resets the mode and reports inactive.
                    if (!gesturesEnabled) {
                        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                            tracker.mode = PlayerGestureMode.NONE
                            onGestureActiveChange(false)
                        }
                        return@pointerInteropFilter true
                    }
                    // Read on each event and kept at least 1. It scales the volume ratio into a
                    // stream index.
                    val maxVolume = audioManager
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        .coerceAtLeast(1)
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            // All later deltas are measured from this touch-down snapshot, so a
                            // swipe maps to an absolute change from its start, not an incremental
                            // one.
                            tracker.startX = event.x
                            tracker.startY = event.y
                            tracker.basePosition = adapter.currentPositionMs()
                            tracker.pendingSeekMs = tracker.basePosition
                            // While a speed is locked, the baseline is the speed from before the
                            // lock. A long press that clears the lock then returns to that speed
                            // on release.
                            tracker.baseSpeed = if (session.lockedSpeed != null) session.lockedBaseSpeed else adapter.playbackSpeed()
                            tracker.baseVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                            // A window with no brightness override reports a negative value.
                            // Anything outside 0..1 falls back to 0.5 as the starting point.
                            tracker.baseBrightness = activity.window.attributes.screenBrightness
                                .takeIf { it in 0f..1f } ?: 0.5f
                            tracker.speedLocked = false
                            tracker.mode = PlayerGestureMode.NONE
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = event.x - tracker.startX
                            val dy = event.y - tracker.startY
                            // A mode is picked once per touch and then holds until up or cancel.
                            // Long press sets it from the listener, which stops this resolution.
                            if (tracker.mode == PlayerGestureMode.NONE) {
                                val resolvedMode = resolvePlayerGestureMode(
                                    dx.absoluteValue,
                                    dy.absoluteValue,
                                    tracker.startX,
                                    tracker.width,
                                    swipeGesturesEnabled,
                                    touchSlop,
                                )
                                if (resolvedMode != PlayerGestureMode.NONE) {
                                    tracker.mode = resolvedMode
                                    onGestureActiveChange(true)
                                }
                            }
                            when (tracker.mode) {
                                PlayerGestureMode.NONE -> Unit
                                PlayerGestureMode.SEEK -> {
                                    val duration = adapter.durationMs()
                                    // With a duration that is not positive, no preview is shown.
                                    // pendingSeekMs keeps the touch-down position.
                                    if (duration > 0L) {
                                        val previewPosition = resolveGestureSeekPositionMs(
                                            tracker.basePosition,
                                            dx,
                                            tracker.width,
                                            duration,
                                        )
                                        // Only a preview: the seek is applied on ACTION_UP.
                                        tracker.pendingSeekMs = previewPosition
                                        rootState.value = PlayerGestureHud(
                                            kind = PlayerGestureHudKind.SEEK,
                                            label = "${formatPlayerClock(previewPosition)} / ${formatPlayerClock(duration)}",
                                            progress = (previewPosition.toFloat() / duration.toFloat()).coerceIn(0f, 1f),
                                            direction = if (dx >= 0) 1 else -1,
                                        )
                                    }
                                }
                                PlayerGestureMode.VOLUME -> {
                                    val nextVolume = resolveGestureVolumeRatio(
                                        tracker.baseVolume,
                                        maxVolume,
                                        dy,
                                        tracker.height,
                                    )
                                    // The ratio is truncated to a stream index. For example, 0.5 ×
                                    // 15 gives 7. Flags 0 show no system volume UI.
                                    audioManager.setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        (nextVolume * maxVolume).toInt(),
                                        0,
                                    )
                                    rootState.value = PlayerGestureHud(
                                        kind = PlayerGestureHudKind.VOLUME,
                                        label = "${(nextVolume * 100f).toInt()}%",
                                        progress = nextVolume,
                                    )
                                }
                                PlayerGestureMode.BRIGHTNESS -> {
                                    val nextBrightness = resolveGestureBrightness(
                                        tracker.baseBrightness,
                                        dy,
                                        tracker.height,
                                    )
                                    // The attributes must be assigned back to the window for the
                                    // new brightness to take effect.
                                    val nextAttrs = activity.window.attributes
                                    nextAttrs.screenBrightness = nextBrightness
                                    activity.window.attributes = nextAttrs
                                    rootState.value = PlayerGestureHud(
                                        kind = PlayerGestureHudKind.BRIGHTNESS,
                                        label = "${(nextBrightness * 100f).toInt()}%",
                                        progress = nextBrightness,
                                    )
                                }
                                PlayerGestureMode.LONG_PRESS_SPEED -> {
                                    val lockEnabled = activity.playerGesturePreferences().getBoolean("long_press_lock", true)
                                    // The lock fires once per press, on an upward drag beyond 8%
                                    // of the height (dy < -80 for height 1000). It saves the
                                    // pre-press speed for cancelling and the current speed as the
                                    // lock, then drops the speed badge.
                                    if (
                                        lockEnabled &&
                                        !tracker.speedLocked &&
                                        dy < -tracker.height * 0.08f
                                    ) {
                                        tracker.speedLocked = true
                                        session.lockedBaseSpeed = tracker.baseSpeed
                                        session.lockedSpeed = adapter.playbackSpeed()
                                        rootState.value = null
                                    }
                                }
                                // Rewinding is driven by RewindTicker, not by movement.
                                PlayerGestureMode.LONG_PRESS_REWIND -> Unit
                            }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // Cancel discards the preview. Only a real lift seeks.
                            if (tracker.mode == PlayerGestureMode.SEEK && event.actionMasked == MotionEvent.ACTION_UP) {
                                adapter.seekTo(tracker.pendingSeekMs)
                            }
                            // An unlocked speed-up ends with the finger, but a locked one stays
                            // until its cancel button is pressed.
                            if (tracker.mode == PlayerGestureMode.LONG_PRESS_SPEED && !tracker.speedLocked) {
                                adapter.setPlaybackSpeed(tracker.baseSpeed)
                            }
                            if (tracker.mode == PlayerGestureMode.LONG_PRESS_REWIND) {
                                clearHud.removeCallbacks(rewindTicker)
                            }
                            // Swipe HUDs close on lift unless a double-tap skip badge is showing,
                            // which its own timer clears. Long-press HUDs always close. With mode
                            // NONE, the HUD is left as is.
                            if (
                                tracker.mode != PlayerGestureMode.NONE &&
                                tracker.mode != PlayerGestureMode.LONG_PRESS_SPEED &&
                                tracker.mode != PlayerGestureMode.LONG_PRESS_REWIND &&
                                rootState.value?.kind != PlayerGestureHudKind.SKIP
                            ) {
                                rootState.value = null
                            } else if (
                                tracker.mode == PlayerGestureMode.LONG_PRESS_SPEED ||
                                tracker.mode == PlayerGestureMode.LONG_PRESS_REWIND
                            ) {
                                rootState.value = null
                            }
                            tracker.mode = PlayerGestureMode.NONE
                            onGestureActiveChange(false)
                        }
                    }
                    // Events are always consumed, so nothing beneath the layer receives these
                    // touches.
                    true
                },
        )

        hud?.let { currentHud ->
            when (currentHud.kind) {
                PlayerGestureHudKind.VOLUME -> PlayerSideMeterHud(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .windowInsetsPadding(playerHorizontalSafeInsets())
                        .padding(end = 0.dp),
                    iconRes = if (currentHud.progress <= 0.001f) {
                        R.drawable.ic_jp_volume_off
                    } else {
                        R.drawable.ic_jp_volume
                    },
                    progress = currentHud.progress,
                    label = currentHud.label,
                )
                PlayerGestureHudKind.BRIGHTNESS -> PlayerSideMeterHud(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .windowInsetsPadding(playerHorizontalSafeInsets())
                        .padding(start = 78.dp),
                    iconRes = R.drawable.ic_jp_brightness,
                    progress = currentHud.progress,
                    label = currentHud.label,
                )
                PlayerGestureHudKind.SEEK -> PlayerCenterSeekHud(
                    modifier = Modifier.align(Alignment.Center),
                    label = currentHud.label,
                    progress = currentHud.progress,
                    forward = currentHud.direction >= 0,
                )
                PlayerGestureHudKind.SPEED -> PlayerCenterBadgeHud(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .windowInsetsPadding(playerTopSafeInsets())
                        .padding(top = 22.dp),
                    label = currentHud.label,
                )
                PlayerGestureHudKind.SKIP -> PlayerCenterBadgeHud(
                    modifier = Modifier.align(Alignment.Center),
                    label = currentHud.label,
                    iconRes = if (currentHud.direction < 0) {
                        R.drawable.ic_jp_seek_back
                    } else {
                        R.drawable.ic_jp_seek_forward
                    },
                )
            }
        }

        // Drawn whenever a lock exists. Cancel restores the speed saved before the lock and clears
        // both the lock and the HUD.
        session.lockedSpeed?.let { locked ->
            PlayerLockedSpeedHud(
                speed = locked.toFloat(),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(playerTopSafeInsets())
                    .padding(top = 18.dp),
                onCancel = {
                    adapter.setPlaybackSpeed(session.lockedBaseSpeed)
                    session.lockedSpeed = null
                    rootState.value = null
                },
            )
        }
    }
}

/**
 * Convenience overload that wraps an ExoPlayer in an adapter, remembered per player instance.
 */
@Composable
fun JpPlayerGestureLayer(
    player: ExoPlayer,
    activity: ComponentActivity,
    onTap: () -> Unit,
    gesturesEnabled: Boolean = true,
    swipeGesturesEnabled: Boolean = true,
    onGestureActiveChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val adapter = remember(player) { Media3PlayerGestureAdapter(player) }
    JpPlayerGestureLayer(
        adapter = adapter,
        activity = activity,
        onTap = onTap,
        gesturesEnabled = gesturesEnabled,
        swipeGesturesEnabled = swipeGesturesEnabled,
        onGestureActiveChange = onGestureActiveChange,
        modifier = modifier,
    )
}

/**
 * A toggle returns null, so no badge is shown. Seeks move by 10 s and are clamped to the media.
 * For example, 5 000 ms back gives 0, and 55 000 ms forward with a 60 000 ms duration gives 60
 * 000. With no positive duration, only the lower bound applies.
 */
fun applyPlayerDoubleTapAction(
    adapter: PlayerGestureAdapter,
    action: PlayerDoubleTapAction,
): PlayerDoubleTapFeedback? {
    return when (action) {
        PlayerDoubleTapAction.TOGGLE_PLAYBACK -> {
            if (adapter.isPlaying) {
                adapter.pause()
            } else {
                adapter.play()
            }
            null
        }
        PlayerDoubleTapAction.SEEK_BACK, PlayerDoubleTapAction.SEEK_FORWARD -> {
            val forward = action == PlayerDoubleTapAction.SEEK_FORWARD
            val target = adapter.currentPositionMs() + if (forward) 10_000L else -10_000L
            val duration = adapter.durationMs()
            adapter.seekTo(if (duration > 0L) target.coerceIn(0L, duration) else target.coerceAtLeast(0L))
            PlayerDoubleTapFeedback(
                if (forward) "快进 10 秒" else "快退 10 秒",
                if (forward) 1 else -1,
            )
        }
    }
}

/**
 * WeakHashMap is not thread-safe, so lookups and inserts hold its lock.
 */
private fun playerGestureSession(key: Any): PlayerGestureSession {
    return synchronized(playerGestureSessions) {
        playerGestureSessions.getOrPut(key) { PlayerGestureSession() }
    }
}

/**
 * Vertical meter: an 88 dp track filled from the bottom by the progress, clamped to 0..1.
 */
@Composable
private fun PlayerSideMeterHud(
    modifier: Modifier,
    @DrawableRes iconRes: Int,
    progress: Float,
    label: String,
) {
    Column(
        modifier = modifier
            .width(64.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(AppShellDesign.mediaScrimStrong)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            tint = AppShellDesign.textOnMedia,
            modifier = Modifier.size(20.dp),
        )
        Box(
            modifier = Modifier
                .size(4.dp, 88.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White.copy(alpha = 0.28f)),
        ) {
            // The fill height is the clamped progress fraction of the track. For example, 0.25
            // fills 22 dp.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(progress.coerceIn(0f, 1f))
                    .clip(RoundedCornerShape(999.dp))
                    .background(AppShellDesign.textOnMedia),
            )
        }
        Text(
            text = label,
            color = AppShellDesign.textOnMedia,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Centre seek card: the direction icon and time label sit above a 148 dp bar filled from the start
 * by the progress.
 */
@Composable
private fun PlayerCenterSeekHud(
    modifier: Modifier,
    label: String,
    progress: Float,
    forward: Boolean,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(AppShellDesign.mediaScrimStrong)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(
                    if (forward) {
                        R.drawable.ic_jp_seek_forward
                    } else {
                        R.drawable.ic_jp_seek_back
                    },
                ),
                contentDescription = null,
                tint = AppShellDesign.textOnMedia,
                modifier = Modifier.size(18.dp),
            )
            Text(
                text = label,
                color = AppShellDesign.textOnMedia,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Box(
            modifier = Modifier
                .size(148.dp, 3.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White.copy(alpha = 0.28f)),
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(999.dp))
                    .background(AppShellDesign.brandDefault),
            )
        }
    }
}

/**
 * Pill badge for speed and skip messages. The icon is drawn only when a resource is passed.
 */
@Composable
private fun PlayerCenterBadgeHud(
    modifier: Modifier,
    label: String,
    @DrawableRes iconRes: Int? = null,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(AppShellDesign.mediaScrimStrong)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        iconRes?.let {
            Icon(
                painter = painterResource(it),
                contentDescription = null,
                tint = AppShellDesign.textOnMedia,
                modifier = Modifier.size(18.dp),
            )
        }
        Text(
            text = label,
            color = AppShellDesign.textOnMedia,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Persistent pill for a locked speed. Its cancel chip calls onCancel.
 */
@Composable
private fun PlayerLockedSpeedHud(
    speed: Float,
    modifier: Modifier,
    onCancel: () -> Unit,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(AppShellDesign.mediaScrimStrong)
            .padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "${speed}x 倍速中",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "取消",
            color = Color.Black,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White)
                .clickable(onClick = onCancel)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}
