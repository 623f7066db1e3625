/*
 * Holds the standalone film player screen and the helpers it draws with. NativeFilmPlayer resolves
 * the stream in an effect keyed on the request and a retry counter. Once media arrives it builds
 * an ExoPlayer and a FilmEnhancementSession, and registers listeners that write into the screen's
 * Compose state. The surface, gesture layer, overlays, bars and side panel read that state, and
 * their callbacks write it back, so every user action and player event passes through the same set
 * of state holders. The remaining functions format clocks and speeds, map picture modes to resize
 * modes and set state values.
 */
@file:JvmName("FilmPlayerActivityKt")

package com.jp.runtime.shell

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.compose.ui.viewinterop.AndroidView
import com.jp.runtime.web.RuntimeEncryptedApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import kotlin.coroutines.coroutineContext

/** The message shown when the media can't be resolved or played. */
internal const val PLAYER_LOAD_FAILED = "视频加载失败，请重试"

/** The speeds the speed panel offers. */
internal val PLAYER_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f)

/**
 * The standalone film player: resolves the request's media, plays it with the shared streaming
 * runtime and draws the surface, the touch layer and the controls over it. Progress is reported
 * and the player released when it leaves composition.
 */
@Composable
fun NativeFilmPlayer(
    request: PlaybackRequest,
    onBack: () -> Unit,
    onCast: (ResolvedMedia, PlaybackRequest, Long, () -> Unit) -> Unit,
    onShare: (PlaybackRequest) -> Unit,
    onSpeedHint: () -> Unit,
    onEpisodeHint: () -> Unit,
    onOrientation: (Boolean) -> Unit,
) {
    // The cast fails with an exception unless the screen is hosted in a ComponentActivity; the
    // gesture layer also receives this activity.
    val activity = LocalActivity.current as ComponentActivity
    // The resolver, the player and the enhancement session all receive the application context,
    // which outlives this activity.
    val context = activity.applicationContext
    // Incrementing this counter restarts the resolution effect below, which is how the error
    // overlay retries a failed resolution.
    val retry = remember { mutableIntStateOf(0) }
    // Null until resolution succeeds, and reset to null when it fails; the player is remembered
    // against this value, so each new resolution gets a new player.
    val media = remember { mutableStateOf<ResolvedMedia?>(null) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    // Starts from the request's autoplay flag and is later written by PlayerSurfaceListener; it
    // picks the play or pause icon of the centre button.
    val intendsToPlay = remember { mutableStateOf(request.autoplay) }
    // Distinguishes the first load from a later rebuffer in the buffering effect below.
    val hadPlay = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    // Bumped by touch() on every interaction; it is a key of the auto-hide effect, so each
    // interaction restarts the hide countdown.
    val controlsVersion = remember { mutableIntStateOf(0) }
    val playbackState = remember { mutableIntStateOf(Player.STATE_IDLE) }
    val playbackSpeed = remember { mutableStateOf(1f) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    // The slider fraction from 0 to 1 while the user drags; while it is set, the bottom bar shows
    // the position it implies instead of the polled one.
    val seekPreview = remember { mutableStateOf<Float?>(null) }
    val sidePanel = remember { mutableStateOf<PlayerSidePanel?>(null) }
    val pictureMode = remember { mutableStateOf(FilmPictureMode.FIT) }
    val enhancementOn = remember { mutableStateOf(false) }
    // The enhancement session's state is not Compose state, so this counter is bumped after a
    // toggle to make the side panel read the setting again.
    val enhancementRevision = remember { mutableIntStateOf(0) }
    val gestureActive = remember { mutableStateOf(false) }
    // Landscape is simply the opposite of the request's portrait flag; the orientation button
    // flips it afterwards.
    val landscape = remember { mutableStateOf(!request.portrait) }
    val showBuffering = remember { mutableStateOf(false) }

    // Reports the starting orientation once; later changes are reported by the bottom bar's
    // orientation button.
    LaunchedEffect(Unit) { onOrientation(landscape.value) }

    // Each retry of a failed resolution asks the API again.
    LaunchedEffect(request, retry.intValue) {
        // Clearing the error first lets the loading overlay show again while a retry is in flight.
        playbackError.value = null
        media.value = try {
            withContext(Dispatchers.IO) {
                // The isCurrent check reports whether this effect's coroutine is still active,
                // which becomes false once the request or retry key changes or the screen leaves
                // composition.
                resolvePlaybackAccessWithRetry(isCurrent = { coroutineContext.isActive }) {
                    resolveFilmMedia(context, request)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a superseded or abandoned resolution never surfaces
            // as a load error.
            throw e
        } catch (e: Exception) {
            // Any other failure, including a response without a url, shows the load-failed
            // message, forces the controls visible and leaves media null.
            playbackError.value = PLAYER_LOAD_FAILED
            controlsVisible.value = true
            null
        }
    }

    val resolved = media.value
    // Null while nothing is resolved; a fresh player is created for each resolved media value.
    val player = remember(resolved) { resolved?.let { StreamingMediaRuntime.newPlayer(context) } }
    // The paint callback feeds enhancementOn, which the surface view's update reads; the
    // aspect-ratio callback is ignored here.
    val enhancement = remember(player) {
        player?.let { FilmEnhancementSession(context, { enabled -> enhancementOn.value = enabled }, {}) }
    }
    // player exists only when resolved does, and enhancement only when player does, so the three
    // are null or non-null together.
    if (player != null && resolved != null && enhancement != null) {
        DisposableEffect(player) {
            // The start position is in seconds and is converted to milliseconds, so 90 becomes 90
            // 000 ms.
            player.setMediaItem(MediaItem.fromUri(resolved.url), resolved.startSeconds * 1_000L)
            // playWhenReady is set before prepare, so an autoplay request starts as soon as the
            // player is ready.
            player.playWhenReady = request.autoplay
            player.prepare()
            PlaybackProgressDisposable(player, context, request)
        }
        // Each listener is registered in its own effect keyed on the player, so each is removed
        // from the old player when a new one replaces it.
        DisposableEffect(player) {
            val listener = PlayerSurfaceListener(isPlaying, isBuffering, intendsToPlay, hadPlay, playbackError, controlsVisible)
            player.addListener(listener)
            PlayerListenerDisposable(player, listener)
        }
        DisposableEffect(player) {
            val listener = JpPlayerControlsListener(isPlaying, playbackState, playbackSpeed)
            player.addListener(listener)
            OnDisposeRemoveListener(player, listener)
        }
        DisposableEffect(player) {
            // Added alongside PlayerSurfaceListener; it can clear the error that a decoder failure
            // produced and re-prepare the player.
            val listener = decoderRecoveryListener(player, playbackError)
            player.addListener(listener)
            PlayerListenerDisposable(player, listener)
        }
        // attach pushes the player's current tracks at once, so availability is known even if
        // tracks were already selected; detach reports false to the paint callback.
        DisposableEffect(enhancement) {
            enhancement.attach(player)
            onDispose { enhancement.detach() }
        }
        // Polls every 500 ms for as long as this player is current. A negative position is clamped
        // to 0, and an unknown or non-positive duration is stored as 0, which disables the slider.
        LaunchedEffect(player) {
            while (true) {
                positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
                durationMs.longValue = player.duration.takeIf { it > 0L } ?: 0L
                delay(500L)
            }
        }
    }

    // A first load shows the loading overlay at once; a rebuffer after playback shows it only
    // once it has lasted the HUD delay.
    LaunchedEffect(isBuffering.value, hadPlay.value, player) {
        // Every key change starts hidden, so a finished buffering period hides the overlay at
        // once.
        showBuffering.value = false
        if (player == null || !isBuffering.value) return@LaunchedEffect
        if (!hadPlay.value) {
            showBuffering.value = true
            return@LaunchedEffect
        }
        // Only a rebuffer after playback waits; if buffering ends during the delay, the key change
        // cancels this coroutine before the check runs.
        delay(PLAYER_BUFFERING_HUD_DELAY_MS)
        showBuffering.value = shouldShowPlayerBufferingHud(
            true,
            isBuffering.value,
            false,
            PLAYER_BUFFERING_HUD_DELAY_MS,
            true,
        )
    }

    // The effect restarts whenever visibility, an interaction, play state, the panel, a gesture or
    // the error changes, cancelling any pending hide, so the countdown always measures time since
    // the last such change.
    LaunchedEffect(
        controlsVisible.value,
        controlsVersion.intValue,
        isPlaying.value,
        sidePanel.value,
        gestureActive.value,
        playbackError.value,
    ) {
        // The policy gets visibility, the panel, gesture and play state, and whether an error is
        // shown; the controls hide only after the full delay passes with none of these keys
        // changing.
        if (
            PlayerChromePolicyKt.shouldAutoHidePlayerControls(
                controlsVisible.value,
                false,
                sidePanel.value != null,
                gestureActive.value,
                isPlaying.value,
                playbackError.value != null,
            )
        ) {
            delay(PlayerChromePolicyKt.PLAYER_CONTROLS_AUTO_HIDE_MS)
            controlsVisible.value = false
        }
    }

    // Back is intercepted only while a side panel is open, and then it just closes the panel.
    BackHandler(enabled = sidePanel.value != null) { onSent(sidePanel, null) }

    // Any control that should keep the controls on screen calls this to restart the auto-hide
    // countdown.
    val touch: () -> Unit = { controlsVersion.intValue++ }
    Box(Modifier.fillMaxSize().background(AppShellDesign.surfaceMedia)) {
        if (player != null) {
            // update runs again whenever enhancementOn or pictureMode changes, rebinding the view
            // with the new paint state and resize mode.
            AndroidView(
                factory = ::FilmPlayerSurfaceView,
                modifier = Modifier.fillMaxSize(),
                update = { view -> view.bind(player, enhancementOn.value, pictureMode.value.resizeMode()) },
                onRelease = FilmPlayerSurfaceView::release,
            )
            // The tap handler toggles the controls; gestures are switched off while an error is
            // shown.
            JpPlayerGestureLayer(
                player = player,
                activity = activity,
                onTap = {
                    controlsVisible.value = !controlsVisible.value
                    touch()
                },
                gesturesEnabled = playbackError.value == null,
                onGestureActiveChange = { active -> gestureActive.value = active },
            )
        }
        // The loading overlay shows while nothing is resolved or while showBuffering is set, but
        // never together with the error overlay.
        if (playbackError.value == null && (resolved == null || showBuffering.value)) {
            PlayerLoadingOverlay(modifier = Modifier.align(Alignment.Center))
        }
        AnimatedVisibility(
            visible = controlsVisible.value,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize(),
        ) {
            Box(Modifier.fillMaxSize()) {
                PlayerTopBar(
                    title = request.title,
                    onBack = onBack,
                    onCast = {
                        val current = player
                        if (resolved != null && current != null) {
                            // Hands over the resolved media, the request, the current position
                            // clamped to at least 0, and a callback that pauses this local player;
                            // the callback does not pause by itself.
                            onCast(resolved, request, current.currentPosition.coerceAtLeast(0L)) { current.pause() }
                        }
                    },
                    onShare = { onShare(request) },
                    onMore = onSpeedHint,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
                // The centre button is hidden while an error is shown, leaving the retry button as
                // the only action.
                if (player != null && playbackError.value == null) {
                    PlayerIconButton(
                        iconRes = if (intendsToPlay.value) R.drawable.ic_jp_pause else R.drawable.ic_jp_play,
                        description = if (intendsToPlay.value) "暂停" else "播放",
                        size = 56,
                        modifier = Modifier.align(Alignment.Center),
                    ) {
                        // The toggle reads playWhenReady rather than isPlaying, so a player that
                        // is buffering with intent to play gets paused.
                        if (player.playWhenReady) player.pause() else player.play()
                        touch()
                    }
                }
                // While dragging, the shown position is fraction times duration, so 0.25 of 600
                // 000 ms shows 150 000 ms. The player seeks only when the drag ends, and the
                // preview is then cleared.
                PlayerBottomBar(
                    positionMs = seekPreview.value?.let { (it * durationMs.longValue).toLong() } ?: positionMs.longValue,
                    durationMs = durationMs.longValue,
                    speed = playbackSpeed.value,
                    pictureMode = pictureMode.value,
                    landscape = landscape.value,
                    onSeekPreview = { fraction ->
                        seekPreview.value = fraction
                        touch()
                    },
                    onSeekDone = {
                        seekPreview.value?.let { fraction -> player?.seekTo((fraction * durationMs.longValue).toLong()) }
                        seekPreview.value = null
                    },
                    onPanel = { panel -> onSent(sidePanel, panel) },
                    onPictureMode = {
                        pictureMode.value = pictureMode.value.next()
                        touch()
                    },
                    onEpisodes = onEpisodeHint,
                    onOrientation = {
                        landscape.value = !landscape.value
                        onOrientation(landscape.value)
                        touch()
                    },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
        // The error overlay's retry clears the message first, so gestures come back and the
        // controls can auto-hide again.
        playbackError.value?.let { message ->
            PlayerErrorOverlay(message = message, modifier = Modifier.align(Alignment.Center)) {
                playbackError.value = null
                // A player that failed retries in place; a failed resolution asks the API again.
                if (player != null) {
                    player.prepare()
                    player.play()
                } else {
                    retry.intValue++
                }
            }
        }
        // Reading enhancementRevision here makes the panel recompose after each toggle, because
        // the setting object is rebuilt from plain fields on every read.
        sidePanel.value?.let { panel ->
            enhancementRevision.intValue
            // A null enhancement, before a player exists, hides the switch inside the panel.
            PlayerSidePanelDrawer(
                panel = panel,
                landscape = landscape.value,
                speed = playbackSpeed.value,
                pictureMode = pictureMode.value,
                enhancement = enhancement?.setting,
                onSpeed = { speed -> player?.setPlaybackSpeed(speed) },
                onPictureMode = { mode -> pictureMode.value = mode },
                onEnhancement = { enabled ->
                    enhancement?.setting?.setEnabled?.invoke(enabled)
                    enhancementRevision.intValue++
                },
                onDismiss = { onSent(sidePanel, null) },
            )
        }
    }
}

/**
 * Asks the API for the stream of the request's work, episode and line (`POST /api/v1/media/access`).
 * Playback starts at the request's start position.
 */
internal fun resolveFilmMedia(context: Context, request: PlaybackRequest): ResolvedMedia {
    // The request always asks for playback delivery without a forced refresh.
    val body = JSONObject()
        .put("work_id", request.workId)
        .put("delivery_type", "playback")
        .put("force_refresh", false)
    // The episode and line fields are added only when the request has them; a null field is left
    // out of the body.
    request.episodeKey?.let { body.put("episode_key", it) }
    request.episodeIndex?.let { body.put("episode_index", it) }
    request.lineKey?.let { body.put("preferred_line_key", it) }
    // A response without a url makes getString throw a JSONException, which the caller turns into
    // the load-failed message.
    val access = RuntimeEncryptedApiClient.post(context, "/api/v1/media/access", body)
    // The start position is copied unchanged from the request.
    return ResolvedMedia(access.getString("url"), request.startSeconds)
}

/** Retries the first decoder failure of a player in place, from where it stopped. */
private fun decoderRecoveryListener(player: ExoPlayer, playbackError: MutableState<String?>): Player.Listener {
    // One budget per listener, and the listener is created in an effect keyed on the player, so
    // each new player gets a fresh budget.
    val budget = DecoderRecoveryBudget()
    return object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // When the budget refuses, the error state is left as the other listeners set it, so
            // the overlay stays.
            if (budget.take(error.errorCode, error)) {
                // The message is cleared before prepare so that the error overlay does not stay
                // over a player that is recovering.
                playbackError.value = null
                player.prepare()
            }
        }
    }
}

/** Opens the side panel, or closes it for null. */
internal fun onSent(state: MutableState<PlayerSidePanel?>, panel: PlayerSidePanel?) {
    // Opens the panel when given one and closes it when given null.
    state.value = panel
}

/**
 * STRETCH maps to FILL, which fills the view without keeping the video's aspect ratio, while ZOOM
 * crops to fill.
 */
internal fun FilmPictureMode.resizeMode(): Int = when (this) {
    FilmPictureMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    FilmPictureMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    FilmPictureMode.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
}

/**
 * A speed of 1 gets the generic speed label; other speeds drop a trailing ".0", so 2f shows "2x"
 * and 1.25f shows "1.25x".
 */
internal fun speedLabel(speed: Float): String =
    if (speed == 1f) "倍速" else String.format(Locale.US, "%sx", speed.toString().removeSuffix(".0"))

@JvmName("PlayerLoadingOverlay")
@Composable
internal fun PlayerLoadingOverlay(
    modifier: Modifier = Modifier,
    text: String = "正在加载…",
    color: Color = AppShellDesign.textOnMedia,
) {
    // The 999 dp corner radius turns the padded text into a capsule.
    Text(
        text = text,
        color = color,
        fontSize = 13.sp,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(AppShellDesign.mediaScrimStrong)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
internal fun PlayerErrorOverlay(message: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    // A column with the message above a capsule-shaped retry button; any tap on the button calls
    // onRetry.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(AppShellDesign.mediaScrimStrong)
            .padding(horizontal = 22.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = message, color = AppShellDesign.textOnMedia, fontSize = 15.sp)
        Text(
            text = "重试",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(AppShellDesign.brandDefault)
                .clickable(onClick = onRetry)
                .padding(horizontal = 20.dp, vertical = 8.dp),
        )
    }
}

/** Draws one of the shared icon lambdas of the player screen. */
@Composable
internal fun SharedIcon(content: Function2<Any?, Any?, Any?>) {
    // Invokes the shared icon lambda with the current composer and a flags value of 0, drawing it
    // in place.
    content.invoke(currentComposer, 0)
}

@Composable
internal fun PlayerIconButton(
    @DrawableRes iconRes: Int,
    description: String,
    modifier: Modifier = Modifier,
    size: Int = 24,
    onClick: () -> Unit,
) {
    // The touch target is 20 dp larger than the icon, so a size of 56 gives a 76 dp button.
    IconButton(onClick = onClick, modifier = modifier.size((size + 20).dp)) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = description,
            tint = AppShellDesign.textOnMedia,
            modifier = Modifier.size(size.dp),
        )
    }
}

@Composable
private fun PlayerTopBar(
    title: String,
    onBack: () -> Unit,
    onCast: () -> Unit,
    onShare: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier,
) {
    // The bar keeps clear of the top and side safe insets, so the title and buttons stay out of
    // cutouts.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(AppShellDesign.mediaScrimStrong.copy(alpha = 0.45f))
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button draws a shared icon, while the cast, share and more buttons use drawable
        // resources.
        IconButton(onClick = onBack) { SharedIcon(`ComposableSingletons$FilmPlayerActivityKt`.INSTANCE.backIconLambda) }
        Text(
            text = title,
            color = AppShellDesign.textOnMedia,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The status indicator sits between the title, which takes the remaining width, and the
        // action buttons.
        PlayerStatusIndicatorKt.PlayerStatusIndicator(Modifier.padding(horizontal = 8.dp), currentComposer, 0, 0)
        PlayerIconButton(R.drawable.ic_jp_cast, "投屏", onClick = onCast)
        PlayerIconButton(R.drawable.ic_jp_share, "分享", onClick = onShare)
        PlayerIconButton(R.drawable.ic_jp_more, "更多", onClick = onMore)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayerBottomBar(
    positionMs: Long,
    durationMs: Long,
    speed: Float,
    pictureMode: FilmPictureMode,
    landscape: Boolean,
    onSeekPreview: (Float) -> Unit,
    onSeekDone: () -> Unit,
    onPanel: (PlayerSidePanel) -> Unit,
    onPictureMode: () -> Unit,
    onEpisodes: () -> Unit,
    onOrientation: () -> Unit,
    modifier: Modifier,
) {
    // The shared lambdas supply the slider thumb and track, the danmaku notice, the episode button
    // and the fullscreen icon.
    val singletons = `ComposableSingletons$FilmPlayerActivityKt`.INSTANCE
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppShellDesign.mediaScrimStrong.copy(alpha = 0.45f))
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(formatPlayerClock(positionMs), color = AppShellDesign.textOnMedia, fontSize = 12.sp)
            // The value is position over duration, clamped to 0 to 1, so 30 000 of 120 000 ms
            // gives 0.25. With no known duration it shows 0 and is disabled.
            Slider(
                value = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f,
                onValueChange = onSeekPreview,
                onValueChangeFinished = onSeekDone,
                enabled = durationMs > 0L,
                thumb = { state ->
                    singletons.borderedContainerLambda.invoke(state, currentComposer, 0)
                },
                track = { state ->
                    singletons.progressSliderLambda.invoke(state, currentComposer, 0)
                },
                modifier = Modifier.weight(1f),
            )
            Text(formatPlayerClock(durationMs), color = AppShellDesign.textOnMedia, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            SharedIcon(singletons.danmakuNoticeLambda)
            Spacer(Modifier.weight(1f))
            // The speed button shows the current speed as its label, so the bar reflects a speed
            // change without opening the panel.
            PlayerTextButton(speedLabel(speed)) { onPanel(PlayerSidePanel.SPEED) }
            PlayerTextButton("画质") { onPanel(PlayerSidePanel.QUALITY) }
            // Each tap advances the picture mode through next(); the button's description is the
            // current mode's label.
            PlayerIconButton(R.drawable.ic_jp_fill_screen, pictureMode.label, onClick = onPictureMode)
            Row(
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onEpisodes).padding(8.dp),
            ) {
                singletons.episodeListButtonLambda.invoke(this, currentComposer, 0)
            }
            // In landscape the button offers the way back to portrait; in portrait it shows the
            // fullscreen icon. Both call the same toggle.
            if (landscape) {
                PlayerIconButton(R.drawable.ic_jp_fullscreen_exit, "竖屏", onClick = onOrientation)
            } else {
                IconButton(onClick = onOrientation) { SharedIcon(singletons.fullscreenIconLambda) }
            }
        }
    }
}

@Composable
internal fun PlayerTextButton(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        color = AppShellDesign.textOnMedia,
        fontSize = 14.sp,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(8.dp),
    )
}

/**
 * The speed and picture settings: a drawer at the right edge in landscape, a sheet at the bottom
 * in portrait. A tap outside closes it.
 */
@Composable
private fun PlayerSidePanelDrawer(
    panel: PlayerSidePanel,
    landscape: Boolean,
    speed: Float,
    pictureMode: FilmPictureMode,
    enhancement: FilmEnhancementSetting?,
    onSpeed: (Float) -> Unit,
    onPictureMode: (FilmPictureMode) -> Unit,
    onEnhancement: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val singletons = `ComposableSingletons$FilmPlayerActivityKt`.INSTANCE
    // A tap anywhere on the dimmed scrim closes the panel.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).clickable(onClick = onDismiss)) {
        // In landscape the panel is a 300 dp drawer at the right edge, in portrait a full-width
        // sheet at the bottom. Its own click handler has no indication and swallows taps, so taps
        // inside the panel never reach the scrim.
        Column(
            modifier = (if (landscape) {
                Modifier.align(Alignment.CenterEnd).width(300.dp).fillMaxHeight()
            } else {
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            })
                .background(AppShellDesign.surfaceRaised.copy(alpha = 0.96f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.End + WindowInsetsSides.Bottom))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f)) {
                    // The title lambda depends on the panel: the quality title for QUALITY, the
                    // speed title for every other panel.
                    val title = if (panel == PlayerSidePanel.QUALITY) singletons.qualityMenuButtonLambda else singletons.playbackSpeedButtonLambda
                    title.invoke(this, currentComposer, 0)
                }
                IconButton(onClick = onDismiss) { SharedIcon(singletons.panelCloseIconLambda) }
            }
            // Any panel other than QUALITY lists the speeds. Speed 1 is labelled "1.0x" there,
            // because speedLabel returns the generic label for it.
            when (panel) {
                PlayerSidePanel.QUALITY -> {
                    FilmPictureMode.entries.forEach { mode ->
                        PanelOption(mode.label, selected = mode == pictureMode) { onPictureMode(mode) }
                    }
                    if (enhancement != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                FilmEnhancementSettingKt.FILM_ENHANCEMENT_LABEL,
                                color = AppShellDesign.textOnMedia,
                                fontSize = 15.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // The switch shows on only when the user asked for it and the current
                            // video allows it, matching what the session reports to the paint
                            // callback.
                            Switch(
                                checked = enhancement.requested && enhancement.available,
                                onCheckedChange = onEnhancement,
                                enabled = enhancement.canToggle,
                            )
                        }
                    }
                }
                else -> PLAYER_SPEEDS.forEach { value ->
                    PanelOption(speedLabel(value).takeIf { value != 1f } ?: "1.0x", selected = value == speed) { onSpeed(value) }
                }
            }
        }
    }
}

@Composable
internal fun PanelOption(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The selected option is drawn in the brand colour and semibold; the others use the normal
    // text colour and weight.
    Text(
        text = label,
        color = if (selected) AppShellDesign.brandDefault else AppShellDesign.textOnMedia,
        fontSize = 15.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
    )
}

/** "mm:ss", or "h:mm:ss" from one hour on; a negative time shows as 00:00. */
internal fun formatPlayerClock(ms: Long): String {
    // Milliseconds are truncated to whole seconds, so 3 725 999 ms becomes 3725 s and shows
    // 1:02:05, while 65 000 ms shows 01:05.
    val totalSeconds = ms.coerceAtLeast(0L) / 1_000L
    val hours = totalSeconds / 3_600L
    val minutes = totalSeconds % 3_600L / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

/** The side insets (cutout and system bars) that player chrome keeps clear of. */
@Composable
internal fun playerHorizontalSafeInsets(): WindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)

/** The top inset (cutout and status bar) that player chrome keeps clear of. */
@Composable
internal fun playerTopSafeInsets(): WindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Top)

// State setters of the player's Compose state, as PlayerSurfaceListener writes it.
internal fun setIsPlaying(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

/**
 * Like setIsPlaying, this only writes the given value into the state holder; any composition that
 * reads it then recomposes.
 */
internal fun setIsBuffering(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun setIntendsToPlay(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun setHadPlay(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun setPlaybackError(delegate: MutableState<String?>, value: String?) { delegate.value = value }

internal fun setControlsVisible(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }
