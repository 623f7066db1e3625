/*
 * Embeds a film player over the web view: a black FrameLayout host holds the ExoPlayer surface at
 * index 0, an offline TextureView at index 1 when one is used, and a Compose chrome on top, sized
 * and placed from the page's CSS-px frame. Every playback goes through play, which first releases
 * the current playback and reports its position. It then either plays a completed download through
 * OfflinePlaybackBridge or resolves the stream on the IO dispatcher and builds an ExoPlayer. The
 * generation counter changes on each fullscreen switch and each offline start, so callbacks
 * carrying an older value can be ignored, as bindOffline does. Chrome reads the Compose state
 * fields, derives its layout from EmbeddedChromeInputs and runs effects for auto-hide, progress,
 * buffering, auto-next and credit skipping; user choices go back to the page through dispatch.
 */
package com.jp.runtime.shell

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.jp.runtime.web.RuntimePlaybackProgress
import com.jp.runtime.web.RuntimeProgressReporter
import com.jp.runtime.web.RuntimeWindowMode
import com.jp.runtime.web.applyRuntimeWindowMode
import com.jp.runtime.web.validatePlayerMetadataUpdate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * The film player the page embeds over the web view, driven by ShellActivity from the page's
 * commands (params in CSS px):
 * - `player.embed`: a playback request (workId, episodeKey, episodeIndex, lineKey, title,
 *   startSeconds, portrait, downloadContentId, downloadTrackingContentId, forceOffline, autoplay),
 *   optionally with the frame `{x, y, width, height}` and the metadata of `player.update`;
 * - `player.layout`: the frame; `player.overlay`: `{obscured}`, page UI over the player;
 * - `player.update`: metadata (as validatePlayerMetadataUpdate allows: selectionWorkId, title,
 *   hasNext, showEpisodes, showLines, lineLabel, autoNextSeconds, episodes [{key, index, name}],
 *   lines [{key, name, available}], and a selection: episodeKey, episodeIndex, lineKey,
 *   download ids); an invalid update is refused, a new selection plays it;
 * - `player.close`.
 * The chrome answers with the event `playerChromeAction`: `{action: "next"}` (auto-next),
 * `{action: "sleepTimerElapsed"}`, `{action: "episode", episodeKey, episodeIndex}`,
 * `{action: "line", lineKey}`, `{action: "fullscreen", enabled}`.
 */
class EmbeddedFilmPlayerController(
    private val activity: ComponentActivity,
    private val dispatch: (String, JSONObject) -> Unit,
) {
    /**
     * Compose-observable mirrors of the player's state, read by Chrome and EmbeddedControls on
     * recomposition; releasePlayer resets several of them to idle values when the player goes
     * away.
     */
    var composeIsPlaying by mutableStateOf(false)
    var composePlaybackState by mutableIntStateOf(Player.STATE_IDLE)
    /**
     * Picks the play or pause icon in EmbeddedControls; the click handler reads the player's own
     * playWhenReady instead.
     */
    var composePlayWhenReady by mutableStateOf(false)
    /**
     * While true, Chrome shows the error overlay and JpPlayerGestureLayer gets gesturesEnabled
     * false; the overlay's retry and each new play clear it.
     */
    var composePlaybackError by mutableStateOf(false)
    var controlsVisible by mutableStateOf(true)
    /**
     * Bumped on every touch of the controls, which restarts the auto-hide LaunchedEffect keyed on
     * it and so gives the controls a fresh delay.
     */
    var controlsVersion by mutableIntStateOf(0)
    /**
     * Used as the width fraction of the mini progress bar and multiplied by the duration for the
     * elapsed clock, e.g. 0.25 × 2,400,000 ms gives 600,000 ms.
     */
    var composeProgressFraction by mutableFloatStateOf(0f)
    /**
     * Reset to Long.MAX_VALUE whenever releasePlayer drops the player.
     */
    var composeRemainingMs by mutableLongStateOf(Long.MAX_VALUE)
    /**
     * Starts at 5 and is replaced by autoNextSeconds from embed or update metadata; optInt keeps
     * the current value when the field is not a number.
     */
    var composeAutoNextSeconds by mutableIntStateOf(5)
    /**
     * Held in Compose state so the effects keyed on the player (readiness, progress tracking,
     * credit skipping) restart when a new player is set or the old one is cleared.
     */
    var player: ExoPlayer? by mutableStateOf(null)
    /**
     * True from playOffline until releaseOffline clears offlineContentId; onPause, onResume and
     * Chrome route to OfflinePlaybackBridge instead of the ExoPlayer while it holds.
     */
    val offlineMode: Boolean get() = offlineContentId != null

    /** The state of the playing item's download, from the shell's download snapshots. */
    var downloadState by mutableStateOf<PlayerDownloadUiState?>(null)
        /**
         * Only onDownloadSnapshot sets it; play resets it to null so a label from the previous
         * item does not linger.
         */
        private set

    /**
     * Internal so the shell can reach it; it moves between the shell's container and the window
     * decor as fullscreen changes.
     */
    internal val host = FrameLayout(activity)
    private val surface = FilmPlayerSurfaceView(activity)
    private val chrome = ComposeView(activity)
    /**
     * Only passed to the fullscreen gate for its main-thread work.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The selection now playing or loading; close sets it to null, after which update,
     * onDownloadSnapshot, checkpointProgress and the select handlers do nothing.
     */
    private var request by mutableStateOf<PlaybackRequest?>(null)
    private var title by mutableStateOf("")
    private var hasNext by mutableStateOf(false)
    private var showEpisodes by mutableStateOf(false)
    private var showLines by mutableStateOf(false)
    private var lineLabel by mutableStateOf("")
    private var episodes by mutableStateOf(emptyList<ChromeEpisodeItem>())
    private var lines by mutableStateOf(emptyList<ChromeLineItem>())
    private var inFullscreen by mutableStateOf(false)
    /**
     * False while fullscreen is being entered; the controls layer needs both controlsVisible and
     * this, so the chrome stays hidden until the gate's callback sets it true.
     */
    private var chromeRevealed by mutableStateOf(true)
    private var episodeSheetOpen by mutableStateOf(false)
    private var lineSheetOpen by mutableStateOf(false)
    private var castDrawerOpen by mutableStateOf(false)
    /**
     * A non-null value opens the side panel; ChromeSheet shows the settings panel when no other
     * sheet is open.
     */
    private var playerPanel by mutableStateOf<PlayerSidePanel?>(null)
    private var gestureActive by mutableStateOf(false)
    /**
     * Set when stream resolution fails or the offline bridge refuses to play; with no player,
     * Chrome then shows an error overlay whose retry replays the request.
     */
    private var loadFailed by mutableStateOf(false)
    private var castState by mutableStateOf(PlayerCastUiState())
    /**
     * The selected sleep option; setSleepTimer sets it, and it returns to null when the timer
     * elapses or the player closes.
     */
    private var sleepTimerMinutes by mutableStateOf<Int?>(null)
    /**
     * Not persisted, so skipping starts off for every controller; only the intro and outro seconds
     * are saved in the gesture preferences.
     */
    private var skipCredits by mutableStateOf(false)
    private var introSeconds by mutableIntStateOf(PLAYER_DEFAULT_SKIP_SECONDS)
    private var outroSeconds by mutableIntStateOf(PLAYER_DEFAULT_SKIP_SECONDS)
    private var resizeFill by mutableStateOf(false)
    /**
     * The last frame from the page in CSS px (x, y, width, height); placeHost converts it to
     * device pixels.
     */
    private var frame: JSONObject? = null
    /**
     * Remembered so leaving fullscreen can re-add the host to the shell's container.
     */
    private var container: FrameLayout? = null
    private var obscured = false
    /**
     * Set by onPause when playback was going, consumed and cleared by onResume.
     */
    private var resumeOnForeground = false
    private var loadJob: Job? = null
    private var sleepJob: Job? = null
    /**
     * Incremented by setFullscreen and playOffline; the gate and the offline surface listener
     * receive the value current at the time they were set up.
     */
    private var generation = 0L
    private var offlineContentId by mutableStateOf<String?>(null)
    private var offlineView: TextureView? = null
    private var offlinePlaying by mutableStateOf(false)
    /**
     * The lambdas read inFullscreen and generation at call time, not at construction, and let the
     * gate reveal the chrome or leave fullscreen.
     */
    private val fullscreenGate = EmbeddedFullscreenChromeGate(
        host,
        activity,
        mainHandler,
        { inFullscreen },
        { generation },
        { chromeRevealed = true },
        { setFullscreen(false) },
    )

    /**
     * Loads the saved skip lengths before the chrome composes for the first time.
     */
    init {
        val preferences = activity.playerGesturePreferences()
        introSeconds = preferences.getInt(PLAYER_SKIP_INTRO_SECONDS, PLAYER_DEFAULT_SKIP_SECONDS)
        outroSeconds = preferences.getInt(PLAYER_SKIP_OUTRO_SECONDS, PLAYER_DEFAULT_SKIP_SECONDS)
        host.setBackgroundColor(android.graphics.Color.BLACK)
        // Both children fill the host, and the surface is added first so the chrome draws over the
        // video.
        host.addView(surface, FrameLayout.LayoutParams(-1, -1))
        host.addView(chrome, FrameLayout.LayoutParams(-1, -1))
        // The composition lives from construction until destroy disposes it.
        chrome.setContent { Chrome() }
    }

    /** Puts the host into the shell's container, over the web view. */
    fun attachTo(container: FrameLayout) {
        // Stored even when returning early, so a later exit from fullscreen re-adds the host to
        // this container.
        this.container = container
        // In fullscreen the host belongs to the decor; pulling it out here would break fullscreen,
        // so setFullscreen(false) does the re-adding instead.
        if (inFullscreen || host.parent === container) return
        (host.parent as? ViewGroup)?.removeView(host)
        // Added at zero size; placeHost then sizes and positions it from frame, and with no frame
        // it stays 0×0.
        container.addView(host, FrameLayout.LayoutParams(0, 0))
        placeHost()
    }

    fun embed(params: JSONObject) {
        val next = EmbeddedFilmPlayerControllerKt.toPlaybackRequest(params)
        // A frame is taken only when width or height is present, so an embed without them keeps
        // the previous frame; layout replaces it unconditionally.
        if (params.has("width") || params.has("height")) frame = params
        title = next.title
        // Runs after the request's title is set, so a title in the metadata overrides it.
        applyMetadata(params)
        // Visibility must be set before placeHost, which passes it to the stacking decision.
        host.visibility = View.VISIBLE
        placeHost()
        play(next)
    }

    fun layout(params: JSONObject) {
        frame = params
        placeHost()
    }

    /**
     * Metadata for the playing selection is applied in place; another selection is played. An
     * update validatePlayerMetadataUpdate refuses changes nothing.
     */
    fun update(params: JSONObject) {
        // The return inside onFailure leaves update itself, so a refused update changes nothing.
        runCatching { validatePlayerMetadataUpdate(params) }.onFailure { return }
        val current = request ?: return
        // Metadata of another work is not this player's.
        if (params.getLong("selectionWorkId") != current.workId) return
        applyMetadata(params)
        // Selection fields the update leaves out keep their current values.
        val next = current.copy(
            episodeKey = if (params.has("episodeKey")) params.optString("episodeKey").ifBlank { null } else current.episodeKey,
            episodeIndex = if (params.has("episodeIndex")) params.optInt("episodeIndex", -1).takeIf { it >= 0 } else current.episodeIndex,
            lineKey = if (params.has("lineKey")) params.optString("lineKey").ifBlank { null } else current.lineKey,
            downloadContentId = if (params.has("downloadContentId")) params.optString("downloadContentId").ifBlank { null } else current.downloadContentId,
            downloadTrackingContentId = if (params.has("downloadTrackingContentId")) params.optString("downloadTrackingContentId").ifBlank { null } else current.downloadTrackingContentId,
            title = title,
            startSeconds = 0L,
        )
        // Only when matchesPlayerMetadataSelection rejects the new selection is it played;
        // otherwise the running playback continues with only its metadata refreshed.
        if (!EmbeddedFilmPlayerControllerKt.matchesPlayerMetadataSelection(current.workId, next.episodeKey, next.episodeIndex, next.lineKey, current)) {
            play(next)
        }
    }

    /** Page UI over the player: the host goes under the web view until the page takes it away. */
    fun setObscured(obscured: Boolean) {
        // placeHost re-stacks the host at once.
        this.obscured = obscured
        placeHost()
    }

    fun close() {
        // Fullscreen is left first so the host returns to the container before it is detached
        // below.
        if (inFullscreen) setFullscreen(false)
        // Runs before request is cleared, because releasePlayer reads request to report the
        // position.
        releasePlayer(report = true)
        request = null
        dismissChromeSheets()
        // A pending sleep timer would otherwise fire after close.
        sleepJob?.cancel()
        sleepTimerMinutes = null
        (host.parent as? ViewGroup)?.removeView(host)
    }

    /**
     * After destroy the composition is disposed and setContent is not called again, so the
     * controller is not reused.
     */
    fun destroy() {
        close()
        fullscreenGate.clear()
        chrome.disposeComposition()
    }

    /**
     * ChromeSheet shows the cast list while this is set, unless the episode or line sheet is also
     * open.
     */
    fun openCastOverlay() {
        castDrawerOpen = true
    }

    /**
     * playerCastUiState turns the shell's JSON into the state the cast list reads.
     */
    fun updateCastingState(state: JSONObject) {
        castState = playerCastUiState(state)
    }

    fun isFullscreen(): Boolean = inFullscreen

    /**
     * Chrome draws ChromeSheet whenever this is true.
     */
    fun chromeSheetsOpen(): Boolean = episodeSheetOpen || lineSheetOpen || castDrawerOpen || playerPanel != null

    fun exitFullscreenIfNeeded() {
        if (inFullscreen) setFullscreen(false)
    }

    /**
     * Closes every sheet and panel; the sheet's backdrop tap calls this.
     */
    fun dismissChromeSheets() {
        episodeSheetOpen = false
        lineSheetOpen = false
        castDrawerOpen = false
        playerPanel = null
    }

    /**
     * Follows the download of the playing item (its downloadContentId or downloadTrackingContentId)
     * in the shell's snapshots; once it has completed, the item plays from it, offline.
     */
    fun onDownloadSnapshot(snapshot: JSONObject) {
        val current = request ?: return
        // With neither id set the set is empty and no snapshot item can match.
        val ids = setOfNotNull(current.downloadContentId, current.downloadTrackingContentId)
        val items = snapshot.optJSONArray("items") ?: return
        // Items that are not objects or that toPlayerDownloadUiState maps to null are dropped
        // before filtering by content id.
        val states = (0 until items.length())
            .mapNotNull { index -> items.optJSONObject(index)?.let(EmbeddedFilmPlayerControllerKt::toPlayerDownloadUiState) }
            .filter { it.contentId in ids }
        // When no state is selected, downloadState keeps its previous value.
        EmbeddedFilmPlayerControllerKt.selectBestPlayerDownloadState(states)?.let { downloadState = it }
        val completed = downloadState?.takeIf { it.isComplete } ?: return
        // Switches to offline only once: playOffline sets offlineContentId, so later snapshots
        // stop here. The position comes from the streaming player, else from startSeconds, e.g. 90
        // s becomes 90,000 ms.
        if (offlineContentId == null) playOffline(current, completed.contentId, player?.currentPosition ?: current.startSeconds * 1_000L)
    }

    fun onResume() {
        if (resumeOnForeground) {
            // Resumes only what onPause stopped while it was playing.
            if (offlineMode) OfflinePlaybackBridge.INSTANCE.resume() else player?.play()
        }
        resumeOnForeground = false
    }

    fun onPause() {
        if (offlineMode) {
            // The OR keeps the flag from an earlier pause: after the first pause the bridge no
            // longer reports playing, and a second pause must not clear it.
            resumeOnForeground = resumeOnForeground || OfflinePlaybackBridge.INSTANCE.isPlaying()
            OfflinePlaybackBridge.INSTANCE.pause()
            return
        }
        val current = player ?: return
        // Same as the offline branch: playWhenReady is false after the first pause, so the earlier
        // true is kept.
        resumeOnForeground = resumeOnForeground || current.playWhenReady
        current.pause()
    }

    /** Reports the position now, as leaving would. */
    fun checkpointProgress() {
        val current = player ?: return
        val playing = request ?: return
        // Uses the same reporter as release, without stopping playback.
        reportProgress(current, playing)
    }

    /** A playback that waits to go on in the foreground keeps the process. */
    fun shouldHoldBackgroundProcess(): Boolean =
        resumeOnForeground || player?.playWhenReady == true || (offlineMode && OfflinePlaybackBridge.INSTANCE.isPlaying())

    fun dispatchChromeAction(action: String) {
        // Sends a bare action such as "next" or "sleepTimerElapsed" to the page.
        dispatch(CHROME_ACTION_EVENT, JSONObject().put("action", action))
    }

    /** Null turns the timer off; otherwise playback pauses after that many minutes. */
    fun setSleepTimer(minutes: Int?) {
        // Cancelling first keeps at most one timer running; null, 0 or a negative value is stored
        // but starts no timer.
        sleepJob?.cancel()
        sleepTimerMinutes = minutes
        if (minutes != null && minutes > 0) {
            // Launched in the activity's lifecycle scope, so it is cancelled when the activity's
            // lifecycle ends.
            sleepJob = activity.lifecycleScope.launch {
                sleepTimerElapse(minutes)
                // Clearing the minutes makes the settings panel show the off option as selected
                // again.
                sleepTimerMinutes = null
            }
        }
    }

    fun applySkipIntroOutro(enabled: Boolean, introSec: Int, outroSec: Int) {
        skipCredits = enabled
        // Negative lengths are clamped, e.g. -5 becomes 0; the skip effect in Chrome is keyed on
        // these values and restarts with them.
        introSeconds = introSec.coerceAtLeast(0)
        outroSeconds = outroSec.coerceAtLeast(0)
        // apply writes the preferences asynchronously; init reads them back for the next
        // controller.
        activity.playerGesturePreferences().edit()
            .putInt(PLAYER_SKIP_INTRO_SECONDS, introSeconds)
            .putInt(PLAYER_SKIP_OUTRO_SECONDS, outroSeconds)
            .apply()
    }

    fun applyResizeFill(enabled: Boolean) {
        resizeFill = enabled
        // With no player the mode is only stored; play's bind picks it up through
        // pictureResizeMode.
        player?.let { surface.bind(it, false, pictureResizeMode()) }
    }

    /** Plays the chosen episode on the current line and tells the page. */
    fun selectEpisode(item: ChromeEpisodeItem) {
        // The sheet closes even if nothing is playing.
        episodeSheetOpen = false
        val current = request ?: return
        dispatch(
            CHROME_ACTION_EVENT,
            JSONObject().put("action", "episode").put("episodeKey", item.key).put("episodeIndex", item.index),
        )
        // Starts the episode at 0 s, takes the item's downloadContentId and clears the tracking
        // id, so play checks only that item's download for offline playback.
        play(current.copy(episodeKey = item.key, episodeIndex = item.index, startSeconds = 0L, downloadContentId = item.downloadContentId, downloadTrackingContentId = null))
    }

    /** Plays the chosen line at the current position and tells the page. */
    fun selectLine(item: ChromeLineItem) {
        lineSheetOpen = false
        val current = request ?: return
        // An unavailable line or the line already playing is ignored, after the sheet has closed.
        if (!item.available || item.key == current.lineKey) return
        dispatch(CHROME_ACTION_EVENT, JSONObject().put("action", "line").put("lineKey", item.key))
        // Whole seconds, truncated, e.g. 95,800 ms gives 95 s; during offline playback there is no
        // player, so the new line starts at 0 s.
        val positionSeconds = (player?.currentPosition ?: 0L) / 1_000L
        play(current.copy(lineKey = item.key, startSeconds = positionSeconds))
    }

    /**
     * Fullscreen moves the host into the window's decor, asks for landscape and hides the system
     * bars; the chrome shows once the gate sees the landscape layout.
     */
    fun setFullscreen(fullscreen: Boolean) {
        // Repeated calls with the same value change nothing and dispatch nothing.
        if (inFullscreen == fullscreen) return
        inFullscreen = fullscreen
        // Makes work the gate scheduled for the previous mode stale.
        generation++
        (host.parent as? ViewGroup)?.removeView(host)
        if (fullscreen) {
            // Hides the controls until the gate sees the landscape layout and reveals them.
            chromeRevealed = false
            val decor = activity.window.decorView as ViewGroup
            // Fills the whole decor, ignoring frame.
            decor.addView(host, FrameLayout.LayoutParams(-1, -1))
            FullscreenWindowKt.applyPlaybackFullscreenOrientation(activity, true)
            applyRuntimeWindowMode(activity, RuntimeWindowMode.MEDIA_IMMERSIVE)
            fullscreenGate.install(generation, decor)
        } else {
            // Dropped before the host moves back so the gate cannot act on the embedded layout.
            fullscreenGate.clear()
            chromeRevealed = true
            FullscreenWindowKt.applyPlaybackFullscreenOrientation(activity, false)
            applyRuntimeWindowMode(activity, RuntimeWindowMode.CONTENT)
            // With no remembered container the host stays detached, and placeHost then returns at
            // once because it has no parent.
            container?.addView(host, FrameLayout.LayoutParams(0, 0))
            placeHost()
        }
        // The page is told of every change, whether the chrome or the page asked for it.
        dispatch(CHROME_ACTION_EVENT, JSONObject().put("action", "fullscreen").put("enabled", fullscreen))
    }

    private fun placeHost() {
        // Only a FrameLayout parent can be sized with these layout params; a detached host is left
        // alone.
        val parent = host.parent as? FrameLayout ?: return
        // In fullscreen the host keeps its match-parent size in the decor.
        if (inFullscreen) return
        container = parent
        // CSS px are scaled by the display density, e.g. width 360 at density 3.0 gives 1080 px; a
        // missing frame or field gives 0.
        val density = activity.resources.displayMetrics.density
        val rect = frame
        val params = (host.layoutParams as? FrameLayout.LayoutParams) ?: FrameLayout.LayoutParams(0, 0)
        params.width = ((rect?.optDouble("width", 0.0) ?: 0.0) * density).roundToInt()
        params.height = ((rect?.optDouble("height", 0.0) ?: 0.0) * density).roundToInt()
        // x and y become the left and top margins inside the container.
        params.setMargins(((rect?.optDouble("x", 0.0) ?: 0.0) * density).roundToInt(), ((rect?.optDouble("y", 0.0) ?: 0.0) * density).roundToInt(), 0, 0)
        host.layoutParams = params
        // Obscured, the host sits under the web view so the page's UI covers it; otherwise over it.
        val under = PlayerChromePolicyKt.shouldExposeObscuredEmbeddedHost(obscured, host.visibility == View.VISIBLE, inFullscreen)
        // Index 0 draws the host before its siblings, the last index after all of them; it is
        // moved only when it is not already in place.
        val index = parent.indexOfChild(host)
        if (under && index != 0) {
            parent.removeView(host)
            parent.addView(host, 0, params)
        } else if (!under && index != parent.childCount - 1) {
            parent.removeView(host)
            parent.addView(host, params)
        }
    }

    /**
     * Only fields present in params change; an episodes or lines array replaces the whole list. A
     * line without available counts as available, and a missing name becomes empty.
     */
    private fun applyMetadata(params: JSONObject) {
        if (params.has("title")) title = params.optString("title", title)
        if (params.has("hasNext")) hasNext = params.optBoolean("hasNext")
        if (params.has("showEpisodes")) showEpisodes = params.optBoolean("showEpisodes")
        if (params.has("showLines")) showLines = params.optBoolean("showLines")
        if (params.has("lineLabel")) lineLabel = params.optString("lineLabel")
        if (params.has("autoNextSeconds")) composeAutoNextSeconds = params.optInt("autoNextSeconds", composeAutoNextSeconds)
        params.optJSONArray("episodes")?.let { list ->
            episodes = List(list.length()) { index ->
                val item = list.getJSONObject(index)
                ChromeEpisodeItem(item.getString("key"), item.getInt("index"), item.optString("name"))
            }
        }
        params.optJSONArray("lines")?.let { list ->
            lines = List(list.length()) { index ->
                val item = list.getJSONObject(index)
                ChromeLineItem(item.getString("key"), item.optString("name"), item.optBoolean("available", true))
            }
        }
    }

    /** Plays a completed download of the request from positionMs, on a surface of its own. */
    private fun playOffline(next: PlaybackRequest, contentId: String, positionMs: Long) {
        // Also removes any earlier offline view, since releasePlayer calls releaseOffline.
        releasePlayer(report = true)
        request = next
        offlineContentId = contentId
        // A surface listener from an earlier offline start now carries an old generation and is
        // ignored by bindOffline.
        generation++
        val view = TextureView(activity)
        // The listener gets the generation, request and position; bindOfflineSurface passes them
        // back to bindOffline once the texture is ready.
        view.surfaceTextureListener = OfflineSurfaceListener(generation, this, next, contentId, Ref.LongRef().apply { element = positionMs })
        offlineView = view
        // Index 1 puts the offline picture above the streaming surface and below the chrome.
        host.addView(view, 1, FrameLayout.LayoutParams(-1, -1))
    }

    internal fun bindOffline(generation: Long, next: PlaybackRequest, contentId: String, positionMs: Long, texture: SurfaceTexture) {
        // Ignored if another fullscreen switch or offline start happened, or another request is
        // playing, since the surface was created.
        if (generation != this.generation || request != next) return
        offlinePlaying = OfflinePlaybackBridge.INSTANCE.play(activity, Surface(texture), contentId, positionMs)
        // A refused start shows through loadFailed; offlinePlaying stays false and OfflineControls
        // keeps its placeholder.
        if (!offlinePlaying) loadFailed = true
    }

    internal fun releaseOfflineSurface() {
        // Only the flag changes; OfflineControls falls back to the placeholder icon.
        offlinePlaying = false
    }

    private fun releaseOffline() {
        // With no offline view there is no offline playback to stop.
        val view = offlineView ?: return
        offlineView = null
        offlineContentId = null
        offlinePlaying = false
        // The bridge is released before the view is removed from the host.
        OfflinePlaybackBridge.INSTANCE.release()
        host.removeView(view)
    }

    /** Resolves the request's stream and plays it from its start, replacing any playback. */
    private fun play(next: PlaybackRequest) {
        // Runs while request still holds the previous item, so its position is reported under that
        // item.
        releasePlayer(report = true)
        request = next
        downloadState = null
        // A completed download of the item plays offline, without asking the API.
        val downloaded = listOfNotNull(next.downloadContentId, next.downloadTrackingContentId)
            .firstOrNull { OfflinePlaybackBridge.INSTANCE.isCompleted(activity, it) }
        if (downloaded != null) {
            // startSeconds becomes milliseconds, e.g. 42 s gives 42,000 ms.
            playOffline(next, downloaded, next.startSeconds * 1_000L)
            return
        }
        loadFailed = false
        composePlaybackError = false
        controlsVisible = true
        val context = activity.applicationContext
        // Stops a resolution still running for an earlier request before launching the new one.
        loadJob?.cancel()
        loadJob = activity.lifecycleScope.launch {
            val media = try {
                withContext(Dispatchers.IO) {
                    // Retries stop once this coroutine is no longer active, e.g. after a newer
                    // play cancels it.
                    resolvePlaybackAccessWithRetry(isCurrent = { coroutineContext.isActive }) { resolveFilmMedia(context, next) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                loadFailed = true
                return@launch
            }
            val created = StreamingMediaRuntime.newPlayer(context)
            created.addListener(ComposePlayerListener(this@EmbeddedFilmPlayerController))
            // Starts at the position from the resolved media, not the request, e.g. 120 s gives
            // 120,000 ms.
            created.setMediaItem(MediaItem.fromUri(media.url), media.startSeconds * 1_000L)
            created.playWhenReady = next.autoplay
            // The player is bound before prepare and published to Chrome only after that, so the
            // chrome never sees a half-built player.
            surface.bind(created, false, pictureResizeMode())
            created.prepare()
            player = created
        }
    }

    /**
     * Offline playback is released even when there is no streaming player.
     */
    private fun releasePlayer(report: Boolean) {
        loadJob?.cancel()
        releaseOffline()
        val current = player ?: return
        // Cleared before release so Chrome drops the player and its effects at once.
        player = null
        surface.release()
        composeIsPlaying = false
        composePlaybackState = Player.STATE_IDLE
        composeProgressFraction = 0f
        composeRemainingMs = Long.MAX_VALUE
        // Reads request at call time; each caller releases before assigning a new request.
        val playing = request
        // Reports the position, then releases the player.
        if (report && playing != null) {
            PlaybackProgressDisposable(current, activity.applicationContext, playing).dispose()
        } else {
            current.release()
        }
    }

    private fun reportProgress(current: ExoPlayer, playing: PlaybackRequest) {
        // Negative positions count as 0.
        val positionSeconds = (current.currentPosition / 1_000L).coerceAtLeast(0L)
        // A duration that is not positive, such as an unknown one, counts as 0, which also keeps
        // the completion flag false.
        val durationSeconds = (current.duration.takeIf { it > 0L } ?: 0L) / 1_000L
        RuntimeProgressReporter.INSTANCE.enqueue(
            activity.applicationContext,
            RuntimePlaybackProgress(
                playing.workId,
                playing.episodeKey,
                playing.episodeIndex,
                playing.lineKey,
                positionSeconds,
                durationSeconds,
                durationSeconds > 0L && positionSeconds * 100L >= durationSeconds * 95L,
            ),
        )
    }

    /**
     * Fill uses ZOOM, otherwise FIT; surface.bind takes the result.
     */
    private fun pictureResizeMode(): Int =
        if (resizeFill) FilmPictureMode.ZOOM.resizeMode() else FilmPictureMode.FIT.resizeMode()

    @Composable
    private fun Chrome() {
        val current = player
        // The positional flags feed deriveEmbeddedChromeLayout; the controls count as visible only
        // when the user left them shown and the gate has revealed the chrome.
        val inputs = EmbeddedChromeInputs(
            controlsVisible && chromeRevealed,
            false,
            gestureActive,
            episodeSheetOpen,
            lineSheetOpen,
            castDrawerOpen,
            playerPanel != null,
            inFullscreen,
            current != null,
            false,
            composeIsPlaying,
            composePlaybackState,
            composePlaybackError,
            false,
        )
        val layout = PlayerChromeStateKt.deriveEmbeddedChromeLayout(inputs)
        val showBuffering = remember { mutableStateOf(false) }
        val autoNextLeft = remember { mutableIntStateOf(0) }
        // Keyed on the player, so each new player starts not ready until STATE_READY is seen once.
        val playerReady = remember(current) { mutableStateOf(false) }
        LaunchedEffect(current, composePlaybackState) {
            if (composePlaybackState == Player.STATE_READY) playerReady.value = true
        }
        // No player at all counts as buffering, so the indicator can show while the stream
        // resolves.
        val bufferingPhase = PlayerChromeStateKt.deriveEmbeddedBufferingPhase(
            current != null,
            false,
            current == null || composePlaybackState == Player.STATE_BUFFERING,
            playerReady.value,
            composePlaybackState,
        )
        // Auto-next arms only when a next episode exists and playback has ended.
        val autoNextArmed = hasNext && composePlaybackState == Player.STATE_ENDED
        LaunchedEffect(layout.autoHideEligible, controlsVersion) { autoHideControls(layout, this@EmbeddedFilmPlayerController) }
        LaunchedEffect(current) { trackPlaybackProgress(current, this@EmbeddedFilmPlayerController) }
        LaunchedEffect(bufferingPhase) { updateBufferingIndicator(bufferingPhase, this@EmbeddedFilmPlayerController, showBuffering) }
        LaunchedEffect(autoNextArmed) { runAutoNextCountdown(autoNextArmed, this@EmbeddedFilmPlayerController, autoNextLeft) }
        // Polls every 500 ms while the player, the switch or either length changes nothing; a
        // change restarts it with a fresh SkipCreditsSession from the current position. Seconds
        // become milliseconds, e.g. 90 gives 90,000, and nothing happens while the duration is
        // unknown.
        LaunchedEffect(current, skipCredits, introSeconds, outroSeconds) {
            val active = current ?: return@LaunchedEffect
            val session = SkipCreditsSession(active.currentPosition)
            while (isActive) {
                val duration = active.duration.takeIf { it > 0L }
                if (duration != null) {
                    session.seekTarget(skipCredits, active.currentPosition, duration, introSeconds * 1_000L, outroSeconds * 1_000L)
                        ?.let(active::seekTo)
                }
                delay(500L)
            }
        }
        val singletons = `ComposableSingletons$EmbeddedFilmPlayerControllerKt`.INSTANCE
        Box(Modifier.fillMaxSize()) {
            // Offline playback has its own controls and none of the streaming layers.
            if (offlineMode) {
                OfflineControls()
                return@Box
            }
            // Without a player Chrome shows the retry overlay after a failure, or the placeholder
            // while loading; retry replays the request from its startSeconds.
            if (current == null) {
                if (loadFailed) {
                    PlayerErrorOverlay(PLAYER_LOAD_FAILED, Modifier.align(Alignment.Center)) { request?.let(::play) }
                } else {
                    SharedIcon(singletons.playerSurfaceLambda)
                }
                return@Box
            }
            // A tap toggles the controls and bumps controlsVersion; swipe gestures work only in
            // fullscreen.
            if (layout.showOnlineGestureLayer || layout.showControlsLayer) {
                JpPlayerGestureLayer(
                    player = current,
                    activity = activity,
                    onTap = {
                        controlsVisible = !controlsVisible
                        controlsVersion += 1
                    },
                    gesturesEnabled = !composePlaybackError,
                    swipeGesturesEnabled = inFullscreen,
                    onGestureActiveChange = { active -> gestureActive = active },
                )
            }
            if (showBuffering.value) PlayerLoadingOverlay(Modifier.align(Alignment.Center))
            if (layout.showControlsLayer) EmbeddedControls(current)
            // A 2 dp bar whose width is the progress fraction of the host.
            if (layout.showMiniProgress) {
                Box(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth(composeProgressFraction).height(2.dp)
                        .background(AppShellDesign.brandDefault),
                )
            }
            // Shown only while the countdown has seconds left.
            if (autoNextArmed && autoNextLeft.intValue > 0) {
                Text(
                    text = "${autoNextLeft.intValue} 秒后播放下一集",
                    color = AppShellDesign.textOnMedia,
                    fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.Center).clip(RoundedCornerShape(999.dp))
                        .background(AppShellDesign.mediaScrimStrong).padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
            if (composePlaybackError) {
                // Retry reuses the same player: clear the error, prepare again and play.
                PlayerErrorOverlay(PLAYER_LOAD_FAILED, Modifier.align(Alignment.Center)) {
                    composePlaybackError = false
                    current.prepare()
                    current.play()
                }
            }
            // Drawn last so the sheet sits above the controls.
            if (chromeSheetsOpen()) ChromeSheet(current)
        }
    }

    @Composable
    private fun EmbeddedControls(current: ExoPlayer) {
        // Each control calls this so using the controls keeps them from hiding.
        val touch: () -> Unit = { controlsVersion += 1 }
        Box(Modifier.fillMaxSize()) {
            // In fullscreen the top and bottom bars are padded by the safe-drawing insets on their
            // side and horizontally; embedded, no insets apply.
            Row(
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth()
                    .background(AppShellDesign.mediaScrimStrong.copy(alpha = 0.45f))
                    .then(if (inFullscreen) Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)) else Modifier)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (inFullscreen) {
                    IconButton(onClick = { setFullscreen(false) }) {
                        SharedIcon(`ComposableSingletons$FilmPlayerActivityKt`.INSTANCE.backIconLambda)
                    }
                }
                Text(title, color = AppShellDesign.textOnMedia, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f).padding(start = 8.dp))
                if (inFullscreen) PlayerStatusIndicatorKt.PlayerStatusIndicator(Modifier.padding(horizontal = 8.dp), currentComposer, 0, 0)
                PlayerIconButton(R.drawable.ic_jp_more, "更多") {
                    playerPanel = PlayerSidePanel.MORE
                    touch()
                }
            }
            PlayerIconButton(
                iconRes = if (composePlayWhenReady) R.drawable.ic_jp_pause else R.drawable.ic_jp_play,
                description = if (composePlayWhenReady) "暂停" else "播放",
                size = 44,
                modifier = Modifier.align(Alignment.Center),
            ) {
                // Reads the player directly rather than composePlayWhenReady, so the action
                // follows the real state.
                if (current.playWhenReady) current.pause() else current.play()
                touch()
            }
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(AppShellDesign.mediaScrimStrong.copy(alpha = 0.45f))
                    .then(if (inFullscreen) Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)) else Modifier)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An unknown or non-positive duration shows as 0 on both clocks.
                val duration = current.duration.takeIf { it > 0L } ?: 0L
                Text(
                    "${formatPlayerClock((composeProgressFraction * duration).toLong())} / ${formatPlayerClock(duration)}",
                    color = AppShellDesign.textOnMedia,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.weight(1f))
                DownloadLabel(Modifier)
                if (hasNext) {
                    IconButton(onClick = { dispatchChromeAction("next") }) {
                        SharedIcon(`ComposableSingletons$FilmPlayerActivityKt`.INSTANCE.nextEpisodeIconLambda)
                    }
                }
                // Each sheet button appears only when the page enables it and the list has
                // entries; the line button falls back to a default label when lineLabel is blank.
                if (showEpisodes && episodes.isNotEmpty()) PlayerTextButton("选集") { episodeSheetOpen = true }
                if (showLines && lines.isNotEmpty()) PlayerTextButton(lineLabel.ifBlank { "线路" }) { lineSheetOpen = true }
                // Remembered so the same callback object is reused across recompositions.
                val toggleFullscreen = remember { SetFullscreenLambda(this@EmbeddedFilmPlayerController) }
                if (inFullscreen) {
                    PlayerIconButton(R.drawable.ic_jp_fullscreen_exit, "退出全屏") { toggleFullscreen(false) }
                } else {
                    IconButton(onClick = { toggleFullscreen(true) }) {
                        SharedIcon(`ComposableSingletons$FilmPlayerActivityKt`.INSTANCE.fullscreenToggleLambda)
                    }
                }
            }
        }
    }

    /** A downloaded item: touch gestures and play/pause over the offline player, and its download state. */
    @Composable
    private fun OfflineControls() {
        // A new adapter is made for each offline content id.
        val adapter = remember(offlineContentId) { OfflinePlayerGestureAdapter(offlineContentId) }
        // The placeholder shows until bindOffline reports that the bridge is playing.
        if (!offlinePlaying) {
            SharedIcon(`ComposableSingletons$EmbeddedFilmPlayerControllerKt`.INSTANCE.playerSurfaceLambda)
            return
        }
        JpPlayerGestureLayer(
            adapter = adapter,
            activity = activity,
            onTap = { controlsVisible = !controlsVisible },
            swipeGesturesEnabled = inFullscreen,
            onGestureActiveChange = { active -> gestureActive = active },
        )
        // Hidden controls still leave the gesture layer above active.
        if (!controlsVisible) return
        Box(Modifier.fillMaxSize()) {
            val adapterPlaying = remember(adapter) { mutableStateOf(adapter.isPlaying) }
            // The offline player reports no state changes, so the button reads it every 500 ms.
            LaunchedEffect(adapter) {
                while (isActive) {
                    adapterPlaying.value = adapter.isPlaying
                    delay(500L)
                }
            }
            PlayerIconButton(
                iconRes = if (adapterPlaying.value) R.drawable.ic_jp_pause else R.drawable.ic_jp_play,
                description = if (adapterPlaying.value) "暂停" else "播放",
                size = 44,
                modifier = Modifier.align(Alignment.Center),
            ) {
                // The icon flips at once instead of waiting for the next 500 ms poll.
                val wasPlaying = adapter.isPlaying
                if (wasPlaying) adapter.pause() else adapter.play()
                adapterPlaying.value = !wasPlaying
            }
            DownloadLabel(Modifier.align(Alignment.BottomEnd))
        }
    }

    @Composable
    private fun DownloadLabel(modifier: Modifier) {
        // Nothing is drawn until a snapshot gives this item a state.
        val state = downloadState ?: return
        Row(modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_jp_download), null, tint = AppShellDesign.textOnMedia, modifier = Modifier.size(18.dp))
            Text(state.label, color = AppShellDesign.textOnMedia, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
        }
    }

    /** The open sheet: episodes, lines, cast devices or the settings panel, closed by a tap outside. */
    @Composable
    private fun ChromeSheet(current: ExoPlayer) {
        // A tap on the dim backdrop closes every sheet; the panel's own clickable, with no
        // indication, takes taps inside it so they do not reach the backdrop.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).clickable(onClick = ::dismissChromeSheets)) {
            Column(
                modifier = Modifier.align(Alignment.CenterEnd).width(if (inFullscreen) 320.dp else 260.dp).fillMaxHeight()
                    .background(AppShellDesign.surfaceRaised.copy(alpha = 0.96f))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // When several flags are set, the episode sheet wins, then lines, then cast, then
                // settings.
                when {
                    episodeSheetOpen -> EpisodeSheet()
                    lineSheetOpen -> LazyColumn(Modifier.weight(1f)) {
                        items(lines.size) { index ->
                            val line = lines[index]
                            PanelOption(
                                line.name + if (line.available) "" else "（不可用）",
                                selected = line.key == request?.lineKey,
                            ) { selectLine(line) }
                        }
                    }
                    castDrawerOpen -> LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        item { Text(castState.connectedRouteName ?: "选择投屏设备", color = AppShellDesign.textOnMedia, fontSize = 15.sp) }
                        // Picking a route sends a "cast" action with its routeId to the page.
                        items(castState.routes.size, itemContent = PlayerCastItemContent(castState.routes) { routeId ->
                            dispatch(CHROME_ACTION_EVENT, JSONObject().put("action", "cast").put("routeId", routeId))
                        })
                    }
                    else -> SettingsPanel(current)
                }
            }
        }
    }

    @Composable
    private fun ColumnScope.EpisodeSheet() {
        val all = episodes
        // Episodes are split into ranges of 50 in list order.
        val ranges = all.chunked(EPISODE_RANGE_SIZE)
        val selectedRange = remember(all) {
            // Opens on the range holding the playing episode, e.g. list position 120 gives 120 /
            // 50 = 2, the third range; an episode not found gives -1 / 50 = 0, the first.
            mutableIntStateOf((all.indexOfFirst { it.key == request?.episodeKey } / EPISODE_RANGE_SIZE).coerceAtLeast(0))
        }
        // Range tabs appear only with more than one range; labels use each range's first and last
        // episode index plus one, e.g. indexes 0 to 49 give "1-50".
        if (ranges.size > 1) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ranges.forEachIndexed { index, range ->
                    PlayerTextButton("${range.first().index + 1}-${range.last().index + 1}", EpisodeRangeSelectAction(selectedRange, index))
                }
            }
        }
        // An out-of-range selection shows an empty grid instead of failing.
        val shown = ranges.getOrNull(selectedRange.intValue).orEmpty()
        // Five columns in fullscreen, four embedded.
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (inFullscreen) 5 else 4),
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by episode key, and the content highlights the playing episode and
            // calls selectEpisode on a tap.
            items(
                shown.size,
                EpisodeSheetKeyFunction({ it.key }, shown),
                null,
                EpisodeSheetContentTypeFunction(EpisodeSheetNullKey, shown),
                EpisodeSheetItemContent(shown, request?.episodeKey.orEmpty(), SelectEpisodeRef(this@EmbeddedFilmPlayerController)),
            )
        }
    }

    /** Speed, picture fill, skipping the intro and outro, and the sleep timer. */
    @Composable
    private fun ColumnScope.SettingsPanel(current: ExoPlayer) {
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item { Text("倍速", color = AppShellDesign.textOnMedia, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // The 1x speed gets the fixed label "1.0x"; other speeds use speedLabel, and a
                    // tap sets the speed on the player directly.
                    PLAYER_SPEEDS.forEach { speed ->
                        PlayerTextButton(speedLabel(speed).takeIf { speed != 1f } ?: "1.0x") { current.setPlaybackSpeed(speed) }
                    }
                }
            }
            item { SettingSwitch("铺满屏幕", resizeFill, ApplyResizeFillRefA(this@EmbeddedFilmPlayerController)) }
            item {
                // Toggling keeps the current intro and outro lengths and saves them again.
                SettingSwitch("跳过片头片尾", skipCredits) { enabled ->
                    ApplySkipIntroOutroRefA(this@EmbeddedFilmPlayerController)(enabled, introSeconds, outroSeconds)
                }
            }
            item { Text("定时关闭", color = AppShellDesign.textOnMedia, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            item {
                Row {
                    // Null stands for off; the option equal to sleepTimerMinutes is shown as
                    // selected.
                    listOf<Int?>(null, 15, 30, 60).forEach { minutes ->
                        PanelOption(
                            minutes?.let { "$it 分钟" } ?: "关闭",
                            selected = sleepTimerMinutes == minutes,
                            modifier = Modifier.weight(1f),
                        ) { SetSleepTimerRefA(this@EmbeddedFilmPlayerController)(minutes) }
                    }
                }
            }
        }
    }

    @Composable
    private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = AppShellDesign.textOnMedia, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }

    private companion object {
        /**
         * The single event name for every chrome action sent to the page.
         */
        const val CHROME_ACTION_EVENT = "playerChromeAction"
        /**
         * Episodes per range in the episode sheet.
         */
        const val EPISODE_RANGE_SIZE = 50
    }
}

/** The offline surface is ready: play the download on it, unless the player moved on meanwhile. */
internal fun bindOfflineSurface(
    generation: Long,
    controller: EmbeddedFilmPlayerController,
    next: PlaybackRequest,
    contentId: String,
    rebindPositionMs: Ref.LongRef,
    texture: SurfaceTexture,
) = controller.bindOffline(generation, next, contentId, rebindPositionMs.element, texture)
