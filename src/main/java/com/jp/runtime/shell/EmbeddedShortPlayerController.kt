/*
 * Drives an embedded short-video feed from page commands. prepare stores the list and calls show,
 * which registers the current item as ACTIVE and its neighbours as WARM, refreshes preloading,
 * swaps or loads the player slots and reports state. Layout and fullscreen changes move the host
 * and rerun slot layout, which offsets both texture views and scales them with
 * resolveShortVideoScale. In fullscreen, host touches feed the swipe rules; a release starts a
 * settle animation whose end calls finishFsSettle, and that shows the neighbour on commit.
 * Playback needs shouldPlay, visible and resumed together, and fsSettleToken lets newer settles,
 * mode changes and destroy silence older animations.
 */
package com.jp.runtime.shell

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The short-video player the page embeds (commands shorts.*). Two player slots, front and standby,
 * sit in a host view under the transparent web view at the current slide's rect, or over it in
 * fullscreen, where a vertical swipe moves to the neighbour item. Items are registered in a
 * [ShortPreloadRegistry] whose warm entries a DefaultPreloadManager preloads. Params (CSS px):
 * - warm `{items: [{url, index?, startPositionMs?}], preloadDurationMs?}`
 * - prepare `{items: [{url, startPositionMs?}], index, autoplay?}`: the list and the current item
 * - layout `{x, y, width, height, preview?}`: the current slide's rect; while the page previews the
 *   neighbour at index + preview, the rect is that neighbour's
 * - visibility `{visible}`; command `{action: play | pause | seek (ratio) | fullscreen (enabled)}`
 * State goes back to the page as the event `shortPlayerState`.
 */
@OptIn(UnstableApi::class)
class EmbeddedShortPlayerController(
    private val activity: ComponentActivity,
    private val dispatch: (String, JSONObject) -> Unit,
) {
    /**
     * Per-player state that moves with its player when the front and standby slots swap. url and
     * index name the loaded item, firstFrame marks a rendered frame, and the video size and pixel
     * ratio feed scaling and orientation.
     */
    class PlayerSlot(val player: ExoPlayer, val view: TextureView) {
        var url: String? = null
        var index = -1
        var firstFrame = false
        var videoWidth = 0
        var videoHeight = 0
        var pixelWidthHeightRatio = 1f
        var orientation = "unknown"
    }

    private class Item(val url: String, val startPositionMs: Long)

    private val registry = ShortPreloadRegistry()
    /**
     * The status control is queried with each entry's ranking value. A ranking the registry
     * declines yields null, so nothing is preloaded for it. Any other ranking loads the range that
     * starts at the item's start position and runs for its preload duration.
     */
    private val preloadBuilder = DefaultPreloadManager.Builder(
        activity,
        TargetPreloadStatusControl { ranking: Int ->
            if (!registry.shouldPreload(ranking)) null
            else DefaultPreloadManager.PreloadStatus.specifiedRangeLoaded(
                registry.startPositionMs(ranking),
                registry.preloadDurationMs(ranking),
            )
        },
    )
    /**
     * Lets slot views translated past the host's edges during a preview or drag still draw outside
     * it.
     */
    internal val host = FrameLayout(activity).apply { clipChildren = false }
    /**
     * Whichever slot is on screen. show() can swap it with standbySlot, so code must read the
     * field each time and not keep an older reference. Both slot fields must stay declared after
     * preloadBuilder and host, because newSlot reads both during construction.
     */
    internal var frontSlot = newSlot()
    private var standbySlot = newSlot()
    /**
     * Built from the same builder that made both slot players.
     */
    private val preloadManager = preloadBuilder.build()
    /**
     * One MediaItem per registry identity, so the item added to the preload manager is the same
     * instance later passed to getMediaSource. Entries are dropped when the registry evicts their
     * identity.
     */
    private val mediaItems = HashMap<String, MediaItem>()
    private val chrome = TextView(activity).apply {
        setTextColor(Color.WHITE)
        setPadding(24, 24, 24, 48)
        visibility = View.GONE
    }
    /**
     * Reposted every second by updateFsProgressLabels for as long as the front player is playing.
     */
    private val progressTick = Runnable { updateFsProgressLabels() }
    private var items = emptyList<Item>()
    /**
     * Stays -1 until show() first finds an item.
     */
    private var currentIndex = -1
    /**
     * Last layout params from the page. While this is null, placeHost gives the host zero size at
     * the origin.
     */
    private var frame: JSONObject? = null
    /**
     * Always -1, 0 or 1 after layout() clamps it, and reset to 0 by show().
     */
    private var preview = 0
    private var visible = true
    private var resumed = true
    /**
     * True while a settle animation runs. Drag moves are ignored during it, and in fullscreen it
     * switches the front video from contain to cover scaling.
     */
    private var settling = false
    /**
     * Kept until a duration is known, then retried from the state and timeline callbacks until
     * resolveShortSeekPositionMs gives a position.
     */
    private var pendingSeekRatio: Double? = null
    private var fsDragOffset = 0f
    private var downX = 0f
    private var downY = 0f
    private var axis = ShortFullscreenGestureAxis.PENDING
    private var velocity: VelocityTracker? = null
    internal var shouldPlay = false
    /**
     * Limits the ended event to one per end. It is reset by show() and by any later non-ended
     * state.
     */
    internal var endedDispatched = false
    /**
     * Front-slot readiness as reported to the page. It is separate from the slot's own flag
     * because it also requires a loaded url and no player error.
     */
    internal var firstFrame = false
    internal var fullscreen = false
    internal var fullscreenChromeVisible = false
    /**
     * 1 while the finger drags up toward index + 1, -1 toward index - 1, and 0 when no drag is
     * active.
     */
    internal var fsDragDirection = 0
    /**
     * Bumped by every settle, every fullscreen change and destroy. Animation callbacks holding an
     * older value do nothing.
     */
    internal var fsSettleToken = 0

    init {
        // The property initialisers already inserted both slot views at index 0, so this label
        // draws above both videos.
        host.addView(chrome, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        host.setOnTouchListener { _, event -> onHostTouch(event) }
        // Slot offsets depend on the host height, so every host layout change reapplies them. The
        // height is floored at 1 for the helpers.
        host.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applySlotLayout(host.height.coerceAtLeast(1)) }
    }

    private fun newSlot(): PlayerSlot = PlayerSlot(preloadBuilder.buildExoPlayer(), TextureView(activity)).also { slot ->
        slot.player.setVideoTextureView(slot.view)
        slot.player.addListener(SlotListener(slot, this))
        // Hidden until its player renders a first frame.
        slot.view.visibility = View.INVISIBLE
        // Index 0 places each new slot beneath the existing children. The standby slot, made
        // second, starts below the front one.
        host.addView(slot.view, 0, FrameLayout.LayoutParams(-1, -1))
    }

    fun attachTo(container: FrameLayout) {
        // Calling again with the same container does nothing. Otherwise the host leaves its old
        // parent and goes in at index 0 beneath the container's other children, with zero size
        // until placeHost sizes it.
        if (host.parent === container) return
        (host.parent as? ViewGroup)?.removeView(host)
        container.addView(host, 0, FrameLayout.LayoutParams(0, 0))
        placeHost()
    }

    fun warm(params: JSONObject) {
        val list = params.optJSONArray("items") ?: return
        // Defaults to 3000 ms per warm entry when the page gives no duration.
        val durationMs = params.optLong("preloadDurationMs", WARM_PRELOAD_MS)
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            // getString throws when an entry has no url. Without an index the entry takes its
            // position in the array.
            register(item.getString("url"), item.optInt("index", i), item.optLong("startPositionMs"), durationMs, ShortPreloadRegistry.Role.WARM)
        }
        // Called once after every entry is registered, so the preload manager re-evaluates a
        // single time.
        refreshPreload()
    }

    fun prepare(params: JSONObject) {
        // Without items the list becomes empty and show() returns at once, leaving currentIndex
        // and both slots as they were.
        val list = params.optJSONArray("items") ?: JSONArray()
        // Array elements that are not objects are dropped, which shifts the indices of the later
        // items.
        items = (0 until list.length()).mapNotNull(list::optJSONObject).map { Item(it.getString("url"), it.optLong("startPositionMs")) }
        shouldPlay = params.optBoolean("autoplay", true)
        show(params.optInt("index", 0))
    }

    fun layout(params: JSONObject) {
        frame = params
        // A preview of 3 becomes 1 and a missing preview becomes 0.
        preview = params.optInt("preview").coerceIn(-1, 1)
        // The previewed neighbour goes into the standby slot while the front still holds the current item.
        if (preview != 0 && frontSlot.index == currentIndex) items.getOrNull(currentIndex + preview)?.let { load(standbySlot, currentIndex + preview) }
        placeHost()
        applySlotLayout(host.height.coerceAtLeast(1))
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
        // INVISIBLE keeps the host's size and position while hiding it.
        host.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        updatePlayback()
        dispatchState()
    }

    fun command(params: JSONObject) {
        when (params.optString("action")) {
            "play" -> {
                // Pressing play after the end restarts the item from 0.
                if (frontSlot.player.playbackState == Player.STATE_ENDED) frontSlot.player.seekTo(0)
                shouldPlay = true
            }
            "pause" -> shouldPlay = false
            "seek" -> {
                // Stored first so a seek requested before the duration is known can be retried
                // later from the player callbacks.
                pendingSeekRatio = params.optDouble("ratio")
                applyPendingSeekRatio()
            }
            "fullscreen" -> setFullscreen(params.optBoolean("enabled", true))
            else -> return
        }
        updatePlayback()
        dispatchState()
    }

    /**
     * Returns true only when fullscreen was on and has now been turned off.
     */
    fun exitFullscreenIfNeeded(): Boolean {
        if (!fullscreen) return false
        setFullscreen(false)
        return true
    }

    fun onPause() {
        resumed = false
        updatePlayback()
    }

    fun onResume() {
        resumed = true
        updatePlayback()
    }

    fun shouldHoldBackgroundProcess(): Boolean = frontSlot.player.isPlaying

    fun destroy() {
        host.removeCallbacks(progressTick)
        // Bumping the token before release makes any running settle animation ignore its remaining
        // callbacks.
        fsSettleToken++
        frontSlot.player.release()
        standbySlot.player.release()
        preloadManager.release()
        (host.parent as? ViewGroup)?.removeView(host)
    }

    private fun register(url: String, index: Int, startPositionMs: Long, durationMs: Long, role: ShortPreloadRegistry.Role): MediaItem {
        val update = registry.upsert(url, index, startPositionMs, durationMs, role)
        // Evicted entries lose both their cached MediaItem and their preloaded source.
        update.evicted.forEach { mediaItems.remove(it.identity)?.let(preloadManager::remove) }
        // An identity already known reuses its MediaItem. A new one is built with the identity as
        // media id and added to the preload manager with its ranking data.
        return mediaItems.getOrPut(update.entry.identity) {
            MediaItem.Builder().setMediaId(update.entry.identity).setUri(url).build()
                .also { preloadManager.add(it, update.entry.rankingData) }
        }
    }

    private fun refreshPreload() {
        // Sets the preload manager's current position to the registry's active ranking, then
        // invalidate makes it query the status control again.
        preloadManager.setCurrentPlayingIndex(registry.activeRankingData())
        preloadManager.invalidate()
    }

    private fun show(index: Int) {
        val item = items.getOrNull(index) ?: return
        currentIndex = index
        // The active item registers with a preload duration of 0. Each existing neighbour
        // registers as WARM with 5000 ms.
        register(item.url, index, item.startPositionMs, 0L, ShortPreloadRegistry.Role.ACTIVE)
        for (neighbour in intArrayOf(index - 1, index + 1)) {
            items.getOrNull(neighbour)?.let { register(it.url, neighbour, it.startPositionMs, NEIGHBOUR_PRELOAD_MS, ShortPreloadRegistry.Role.WARM) }
        }
        refreshPreload()
        // A standby slot that already holds the item comes to the front with its frame.
        if (standbySlot.url == item.url) frontSlot = standbySlot.also { standbySlot = frontSlot }
        // load() returns early when the slot already holds this url without an error, so a
        // swapped-in standby keeps its prepared player and position.
        load(frontSlot, index)
        endedDispatched = false
        pendingSeekRatio = null
        // A swapped-in standby that already rendered a frame is visible at once. Any other slot
        // stays hidden until onRenderedFirstFrame.
        firstFrame = isSlotDisplayReady(frontSlot)
        // Any preview the page requested referred to the old index.
        preview = 0
        applySlotLayout(host.height.coerceAtLeast(1))
        updatePlayback()
        if (fullscreen) updateFsProgressLabels()
        dispatchState()
    }

    private fun load(slot: PlayerSlot, index: Int) {
        // Throws when index is outside items. index is recorded even when the early return below
        // skips reloading.
        val item = items[index]
        slot.index = index
        // A slot with a player error always reloads, even for the same url.
        if (slot.url == item.url && slot.player.playerError == null) return
        val role = if (index == currentIndex) ShortPreloadRegistry.Role.ACTIVE else ShortPreloadRegistry.Role.WARM
        val mediaItem = register(item.url, index, item.startPositionMs, NEIGHBOUR_PRELOAD_MS, role)
        slot.url = item.url
        slot.firstFrame = false
        slot.videoWidth = 0
        slot.videoHeight = 0
        slot.orientation = "unknown"
        // Loading never starts playback. updatePlayback decides afterwards.
        slot.player.playWhenReady = false
        // getMediaSource returning null raises an IllegalStateException with the message
        // short_preload_source_unavailable.
        slot.player.setMediaSource(preloadManager.getMediaSource(mediaItem) ?: error("short_preload_source_unavailable"), item.startPositionMs)
        slot.player.prepare()
    }

    private fun updatePlayback() {
        // With shouldPlay and visible true but the activity paused, the front player stays paused.
        frontSlot.player.playWhenReady = shouldPlay && visible && resumed
        standbySlot.player.playWhenReady = false
    }

    private fun setFullscreen(enabled: Boolean) {
        // Repeating the current mode changes nothing and sends no event.
        if (fullscreen == enabled) return
        fullscreen = enabled
        fullscreenChromeVisible = enabled
        // Switching modes drops any drag or running settle: the token bump silences the animation,
        // and the fields reset here.
        fsSettleToken++
        settling = false
        fsDragDirection = 0
        fsDragOffset = 0f
        placeHost()
        applySlotLayout(host.height.coerceAtLeast(1))
        updateFsProgressLabels()
        dispatchState()
    }

    /**
     * The host sits under the web view at the slide's rect, or over everything in fullscreen.
     */
    private fun placeHost() {
        // Nothing happens until attachTo has given the host a parent.
        val container = host.parent as? ViewGroup ?: return
        val density = activity.resources.displayMetrics.density
        val rect = frame
        val params = (host.layoutParams as FrameLayout.LayoutParams)
        if (fullscreen) {
            params.width = -1
            params.height = -1
            params.setMargins(0, 0, 0, 0)
        } else {
            // CSS px times density, e.g. width 360 at density 3 gives 1080 px.
            params.width = ((rect?.optDouble("width") ?: 0.0) * density).roundToInt()
            params.height = ((rect?.optDouble("height") ?: 0.0) * density).roundToInt()
            params.setMargins(((rect?.optDouble("x") ?: 0.0) * density).roundToInt(), ((rect?.optDouble("y") ?: 0.0) * density).roundToInt(), 0, 0)
        }
        host.layoutParams = params
        // Fullscreen lifts the host above the web view. Inline mode puts it back at index 0
        // beneath it.
        if (fullscreen) {
            host.bringToFront()
        } else if (container.indexOfChild(host) != 0) {
            container.removeView(host)
            container.addView(host, 0, params)
        }
    }

    internal fun applySlotLayout(heightPx: Int) {
        if (fullscreen) {
            applyFsDragLayout()
        } else {
            // The standby shows inline only while a preview is requested and the helper marks it
            // visible.
            val previewLayout = resolveShortPreviewLayout(-preview, frontSlot.index == currentIndex, isSlotDisplayReady(standbySlot))
            val offsets = resolveShortPreviewOffsets(previewLayout, heightPx)
            frontSlot.view.translationY = offsets.frontOffsetY
            standbySlot.view.translationY = offsets.standbyOffsetY
            standbySlot.view.visibility = if (preview != 0 && previewLayout.standbyVisible) View.VISIBLE else View.INVISIBLE
        }
        // In both modes the front view stays hidden until the controller's firstFrame is set.
        frontSlot.view.visibility = if (firstFrame) View.VISIBLE else View.INVISIBLE
        updateVideoTransform(frontSlot)
        updateVideoTransform(standbySlot)
    }

    internal fun applyFsDragLayout() {
        // The host height serves as the drag limit.
        val layout = resolveShortFsDragLayout(fsDragOffset, host.height.toFloat(), fsDragDirection, isSlotDisplayReady(standbySlot))
        frontSlot.view.translationY = layout.frontOffsetY
        standbySlot.view.translationY = layout.standbyOffsetY
        standbySlot.view.visibility = if (layout.standbyVisible) View.VISIBLE else View.INVISIBLE
    }

    internal fun updateVideoTransform(slot: PlayerSlot) {
        // A null scale, when any size is not positive, leaves the view's previous scale in place.
        // cover is the opposite of the contain rule.
        val scale = resolveShortVideoScale(
            host.width.toFloat(),
            host.height.toFloat(),
            slot.videoWidth,
            slot.videoHeight,
            slot.pixelWidthHeightRatio,
            cover = !shouldContainShortVideo(slot.orientation, fullscreen, settling),
        ) ?: return
        slot.view.scaleX = scale.x
        slot.view.scaleY = scale.y
    }

    internal fun isSlotDisplayReady(slot: PlayerSlot): Boolean =
        slot.firstFrame && slot.url != null && slot.player.playerError == null

    internal fun applyPendingSeekRatio() {
        val ratio = pendingSeekRatio ?: return
        val player = frontSlot.player
        // With no usable position the ratio stays pending for the next callback.
        val positionMs = resolveShortSeekPositionMs(resolvePlayerDurationMs(player.duration, player.contentDuration), ratio) ?: return
        // Cleared before seeking so later callbacks do not repeat the seek.
        pendingSeekRatio = null
        player.seekTo(positionMs)
    }

    internal fun updateFsProgressLabels() {
        val player = frontSlot.player
        // Removing the queued tick first keeps at most one tick scheduled.
        host.removeCallbacks(progressTick)
        chrome.visibility = if (fullscreen && fullscreenChromeVisible) View.VISIBLE else View.GONE
        if (chrome.visibility != View.VISIBLE) return
        chrome.text = "${clock(player.currentPosition)} / ${clock(resolvePlayerDurationMs(player.duration, player.contentDuration))}"
        // Ticks stop once playback stops. onIsPlayingChanged calls this method again and restarts
        // them.
        if (player.isPlaying) host.postDelayed(progressTick, 1_000L)
    }

    /**
     * errorCode is filled only when error is true.
     */
    internal fun dispatchState(ended: Boolean = false, error: Boolean = false, slotError: Boolean = false) {
        val player = frontSlot.player
        dispatch(
            STATE_EVENT,
            JSONObject()
                .put("index", currentIndex)
                .put("url", frontSlot.url ?: JSONObject.NULL)
                .put("playing", player.isPlaying)
                .put("buffering", player.playbackState == Player.STATE_BUFFERING)
                .put("positionMs", player.currentPosition.coerceAtLeast(0L))
                .put("durationMs", resolvePlayerDurationMs(player.duration, player.contentDuration))
                .put("firstFrame", firstFrame)
                .put("orientation", frontSlot.orientation)
                .put("fullscreen", fullscreen)
                .put("visible", visible)
                .put("ended", ended)
                .put("error", error)
                .put("slotError", slotError)
                .put("errorCode", if (error) player.playerError?.errorCodeName else JSONObject.NULL),
        )
    }

    internal fun finishFsSettle(commit: Boolean, direction: Int) {
        settling = false
        fsDragDirection = 0
        fsDragOffset = 0f
        // The fields are reset before show() so the neighbour is laid out with no drag offset.
        // Without a commit, only the layout snaps back.
        if (commit) show(currentIndex + direction) else applySlotLayout(host.height.coerceAtLeast(1))
    }

    private fun hasAdjacent(direction: Int): Boolean = items.getOrNull(currentIndex + direction) != null

    /**
     * Fullscreen only: a vertical drag pulls in the neighbour item, a tap shows or hides the chrome.
     */
    private fun onHostTouch(event: MotionEvent): Boolean {
        if (!fullscreen) return false
        // The tracker is obtained lazily and fed every event, DOWN included, until UP or CANCEL
        // recycles it.
        velocity = (velocity ?: VelocityTracker.obtain()).also { it.addMovement(event) }
        val limit = host.height.toFloat()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                axis = ShortFullscreenGestureAxis.PENDING
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = event.y - downY
                // The axis is fixed by the first move beyond slop and is not reclassified later in
                // the gesture.
                if (axis == ShortFullscreenGestureAxis.PENDING) axis = classifyShortFullscreenGesture(event.x - downX, dy)
                // Horizontal and still-pending moves are consumed but ignored, as are moves during
                // a settle.
                if (axis != ShortFullscreenGestureAxis.VERTICAL || settling) return true
                if (fsDragDirection == 0) {
                    // A finger moving up (dy < 0) targets the next item, direction 1.
                    fsDragDirection = if (dy < 0f) 1 else -1
                    // The standby slot loads the neighbour once per drag, and only when that
                    // neighbour exists.
                    if (hasAdjacent(fsDragDirection)) load(standbySlot, currentIndex + fsDragDirection)
                }
                fsDragOffset = clampShortFullscreenDrag(dy, fsDragDirection, limit, hasAdjacent(fsDragDirection))
                applyFsDragLayout()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val tracker = velocity
                velocity = null
                // Units of 1000 give yVelocity in px per second.
                tracker?.computeCurrentVelocity(1_000)
                val velocityY = tracker?.yVelocity ?: 0f
                tracker?.recycle()
                if (fsDragDirection != 0 && !settling) {
                    // CANCEL never commits, so the drag animates back to 0.
                    val commit = event.actionMasked == MotionEvent.ACTION_UP &&
                        shouldCommitShortFullscreenDrag(fsDragOffset, velocityY, fsDragDirection, limit, hasAdjacent(fsDragDirection), settling)
                    settle(commit, fsDragDirection, limit)
                } else if (axis == ShortFullscreenGestureAxis.PENDING && event.actionMasked == MotionEvent.ACTION_UP) {
                    fullscreenChromeVisible = !fullscreenChromeVisible
                    updateFsProgressLabels()
                }
            }
        }
        // Every fullscreen event is consumed so nothing beneath the host receives it.
        return true
    }

    private fun settle(commit: Boolean, direction: Int, limit: Float) {
        settling = true
        val token = ++fsSettleToken
        // A commit animates to a full host height against the drag, e.g. direction 1 with limit
        // 2000 ends at -2000. Without a commit the offset animates back to 0.
        ValueAnimator.ofFloat(fsDragOffset, if (commit) -direction * limit else 0f).apply {
            duration = FS_SETTLE_MS
            addUpdateListener {
                if (fsSettleToken != token) return@addUpdateListener
                fsDragOffset = it.animatedValue as Float
                applyFsDragLayout()
            }
            addListener(FsSettleAnimatorListener(token, this@EmbeddedShortPlayerController, commit, direction))
            start()
        }
    }

    private fun clock(ms: Long): String {
        // 125000 ms gives 02:05. Minutes are not wrapped into hours, so 3725000 ms gives 62:05.
        val seconds = ms.coerceAtLeast(0L) / 1_000L
        return "%02d:%02d".format(seconds / 60, seconds % 60)
    }

    private companion object {
        const val STATE_EVENT = "shortPlayerState"
        const val WARM_PRELOAD_MS = 3_000L
        const val NEIGHBOUR_PRELOAD_MS = 5_000L
        const val FS_SETTLE_MS = 220L
    }
}

fun resolveShortVideoScale(
    hostWidth: Float,
    hostHeight: Float,
    videoWidth: Int,
    videoHeight: Int,
    pixelWidthHeightRatio: Float = 1f,
    cover: Boolean
): ShortVideoScale? {
    // Returns null when any size is not positive.
    if (hostWidth <= 0f || hostHeight <= 0f || videoWidth <= 0 || videoHeight <= 0) return null
    // NaN, infinite or non-positive pixel ratios fall back to 1.
    val pixelRatio = if (pixelWidthHeightRatio.isFinite() && pixelWidthHeightRatio > 0f) {
        pixelWidthHeightRatio
    } else {
        1f
    }
    // For a 1080x1920 host and a 1920x1080 video, hostAspect is 0.5625 and videoAspect is about
    // 1.778.
    val hostAspect = hostWidth / hostHeight
    val videoAspect = videoWidth * pixelRatio / videoHeight
    // The view stretches the video to the host. With those numbers, cover gives (3.16, 1) and
    // contain gives (1, 0.316).
    return if (cover) {
        if (videoAspect > hostAspect) {
            ShortVideoScale(videoAspect / hostAspect, 1f)
        } else {
            ShortVideoScale(1f, hostAspect / videoAspect)
        }
    } else {
        if (videoAspect > hostAspect) {
            ShortVideoScale(1f, hostAspect / videoAspect)
        } else {
            ShortVideoScale(videoAspect / hostAspect, 1f)
        }
    }
}

/**
 * Orientation uses the display width, width times pixel ratio. A square 1080x1080 video counts as
 * portrait because the test is strict, and any non-positive size gives unknown.
 */
fun shortVideoOrientation(
    videoWidth: Int,
    videoHeight: Int,
    pixelWidthHeightRatio: Float = 1f
): String = if (videoWidth <= 0 || videoHeight <= 0) {
    "unknown"
} else {
    val pixelRatio = if (pixelWidthHeightRatio.isFinite() && pixelWidthHeightRatio > 0f) {
        pixelWidthHeightRatio
    } else {
        1f
    }
    if (videoWidth * pixelRatio > videoHeight) "landscape" else "portrait"
}
