/*
 * Draws a scrolling-comment overlay whose frames are driven by Choreographer. On each frame,
 * onDraw reads the player or offline clock and smooths it into a media time. It then ticks the
 * timeline with as many lanes as the chosen screen area allows, and draws cached outlined glyph
 * bitmaps for the active cues. Glyphs are rendered one at a time on a background coroutine and
 * handed back through post, and an epoch counter makes results from stale jobs be dropped.
 * update() supplies the player, cues and look, setOverlayEnabled toggles the overlay, and
 * release() ends the view for good.
 */
package com.jp.runtime.shell

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.util.LruCache
import android.view.Choreographer
import android.view.View
import androidx.media3.common.Player
import com.jp.runtime.shell.DanmakuFrameScheduleKt.danmakuFrameDelayMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * The view is its own FrameCallback, so the same instance is both posted and removed, and the
 * posted flag keeps at most one callback queued.
 */
internal class DanmakuCanvasView(context: Context) : View(context), Choreographer.FrameCallback {
    private val timeline = DanmakuTimeline()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    /** 文本宽度的短 LRU（上限 256）。 */
    private val widths = object : LinkedHashMap<String, Float>(256, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Float>?) = size > 256
    }
    /**
     * Parsed colors keyed by their source string. A string that fails to parse is stored as white,
     * and new entries stop being added once the map holds 256.
     */
    private val colors = HashMap<String, Int>()
    /** 按字节计的字形位图 LRU（8 MiB）。 */
    private val glyphs = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }
    /**
     * The stroke is one density unit wide, which is 3 px at density 3.
     */
    private val ownOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
    }
    private val bitmapPaint = Paint()
    /** 字形位图四周的留白。 */
    private val glyphInset = 4f
    private val prefetchWindow = DanmakuPrefetchWindow()
    private val glyphJobs = SupervisorJob()
    /** 在 Dispatchers.Default 上串行渲染字形位图。 */
    private val glyphScope = CoroutineScope(glyphJobs + Dispatchers.Default.limitedParallelism(1))
    /** 每次作废字形任务时递增；过期任务的结果会被丢弃。 */
    @Volatile private var glyphEpoch = 0
    /** 已遣未归之渐显键值。 */
    private val pendingGlyphs = ConcurrentHashMap.newKeySet<String>()

    /** 最近一帧的 Choreographer 时间戳。 */
    private var frameNanos = 0L
    /** 没有播放器时使用的离线播放位置。 */
    private var offlinePosition: () -> Long = { 0L }
    private var look = DanmakuLook()
    private var player: Player? = null
    /**
     * Memoizes measureText at the current textSize. The widths map is cleared whenever textSize
     * changes, so it never mixes sizes.
     */
    private val measure: (String) -> Float = { text ->
        widths[text] ?: paint.measureText(text).also { widths[text] = it }
    }
    private var cues: List<PlayerDanmakuCue>? = null
    private var sent: List<PlayerDanmakuCue>? = null
    /** 覆盖层开关。 */
    @Volatile private var overlayEnabled = true
    /**
     * Cleared in doFrame and cancelFrame. schedule() posts only while this flag is false.
     */
    private var posted = false
    @Volatile private var released = false
    /**
     * Read once at construction, so changing the log level later has no effect on this instance.
     */
    private val tracing = android.util.Log.isLoggable("JP_Danmaku", android.util.Log.DEBUG)
    private var lastTraceMs = 0L

    /** 播放器事件到来时安排重绘。 */
    private val listener = object : Player.Listener {
        // Any player event, such as play, pause or seek, requests a frame, because onDraw stops
        // scheduling itself while paused.
        override fun onEvents(player: Player, events: Player.Events) = schedule()
    }

    private inline fun trace(message: () -> String) {
        if (tracing) android.util.Log.i("JP_Danmaku", message())
    }

    /**
     * onDraw posts this with a delay. schedule() removes it first, so a pending delayed wake does
     * not fire after an earlier frame was already requested.
     */
    private val wake = Runnable { schedule() }

    /** 视图可见且尚未排帧时请求下一帧。 */
    private fun schedule() {
        // All of these must hold: enabled, attached, shown, not released, nothing already posted,
        // and window visible.
        if (overlayEnabled && isAttachedToWindow && isShown && !released && !posted && windowVisibility == View.VISIBLE) {
            removeCallbacks(wake)
            posted = true
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /** 取消待处理的帧回调与唤醒。 */
    private fun cancelFrame() {
        Choreographer.getInstance().removeFrameCallback(this)
        removeCallbacks(wake)
        posted = false
    }
    override fun doFrame(frameTimeNanos: Long) {
        // posted is cleared before invalidate so that onDraw may schedule the next frame. The
        // stored vsync time gives every cue in the frame the same timestamp.
        posted = false
        frameNanos = frameTimeNanos
        if (overlayEnabled && !released && isAttachedToWindow && isShown && windowVisibility == View.VISIBLE) invalidate()
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // 丢弃旧的时钟基准。
        clockBaseNanos = 0L
        schedule()
    }
    override fun onDetachedFromWindow() {
        cancelFrame()
        super.onDetachedFromWindow()
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The timeline is rebuilt only when coming from a zero size, as on first layout. Later
        // resizes keep the cues that are already placed.
        if (oldw == 0 || oldh == 0) timeline.reset()
        schedule()
    }
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!isShown) cancelFrame() else schedule()
    }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        when (visibility) {
            View.VISIBLE -> {
                clockBaseNanos = 0L
                schedule()
            }
            else -> cancelFrame()
        }
    }
    private var clockBaseNanos = 0L
    private var clockBasePosition = 0L

    /**
     * This returns a smooth media time. While playing, it extrapolates from an anchor and keeps
     * error small by correcting gently. Example: the anchor is 10000 ms, 16 ms have elapsed at
     * speed 1, so the estimate is 10016. If the player reports 10100, the error is 84, which is
     * above 40 and at most 400, so the result is 10016 + 84/8 = 10026 and that becomes the new
     * anchor. Errors up to 40 keep the old anchor, while errors above 400 snap to the player
     * position.
     */
    private fun mediaTimeMs(clock: DanmakuClock): Long {
        val position = clock.positionMs
        val nanos = clock.frameNanos
        if (!clock.playing || clockBaseNanos == 0L) {
            clockBaseNanos = nanos
            clockBasePosition = position
            return position
        }
        // Elapsed nanoseconds become milliseconds and are scaled by speed; for example, 33,000,000
        // ns at speed 1.5 adds 49 ms.
        val estimated = clockBasePosition + ((nanos - clockBaseNanos) / 1_000_000.0 * clock.speed).toLong()
        val error = position - estimated
        return when {
            kotlin.math.abs(error) > 400 -> {
                clockBaseNanos = nanos
                clockBasePosition = position
                position
            }
            kotlin.math.abs(error) > 40 -> {
                // 平滑修正位置误差。
                val corrected = estimated + error / 8
                clockBaseNanos = nanos
                clockBasePosition = corrected
                corrected
            }
            else -> estimated
        }
    }

    /** 为之后 2500 ms 内最多 40 条 cue 预先准备字形。 */
    private fun prefetchAround(timeMs: Long) {
        // The window decides when to refill. Keys already cached are skipped, and texts wider than
        // 4000 px are never rendered, which is the same limit onDraw uses.
        if (!prefetchWindow.shouldRefill(timeMs)) return
        for (cue in timeline.upcoming(timeMs, timeMs + 2_500, 40)) {
            val text = cue.displayText
            // The key combines color and text, so the same text in two colors gets two bitmaps.
            val glyphKey = "${cue.color}|$text"
            if (glyphs[glyphKey] != null) continue
            val width = measure(text)
            if (width <= 4_000f) prepareGlyph(glyphKey, text, cue.color, width)
        }
    }

    /**
     * 在后台协程中把文本渲染成带描边的位图并放入 [glyphs]；同时待处理的任务最多 40 个。
     */
    private fun prepareGlyph(glyphKey: String, text: String, color: String, width: Float) {
        // At most 40 jobs are pending at once. add() returns false when the key is already
        // pending, so each key has only one job.
        if (pendingGlyphs.size >= 40 || !pendingGlyphs.add(glyphKey)) return
        // The epoch is captured on the main thread, and every later check compares against this
        // value.
        val epoch = glyphEpoch
        // runCatching catches the exception parseColor throws on an unknown string and falls back
        // to white.
        val parsedColor = colors[color] ?: runCatching { Color.parseColor(color) }.getOrDefault(Color.WHITE).also {
            if (colors.size < 256) colors[color] = it
        }
        // The copy is drawn at full alpha because opacity is applied later through bitmapPaint.
        // The cached glyph therefore stays valid when opacity changes.
        val visiblePaint = Paint(paint).apply {
            alpha = 255
            this.color = parsedColor
        }
        glyphScope.launch {
            var delivered = false
            try {
                if (released || !overlayEnabled || epoch != glyphEpoch) return@launch
                // Example: a text width of 100.3 plus 8 px of inset gives 108.3, which rounds up
                // to 109. The value is at least 1 because createBitmap rejects a zero size.
                val bitmapWidth = Math.ceil((width + glyphInset * 2).toDouble()).toFloat().toInt().coerceAtLeast(1)
                val bitmapHeight = Math.ceil(
                    (visiblePaint.descent() - visiblePaint.ascent() + glyphInset * 2).toDouble()
                ).toFloat().toInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                val layer = Canvas(bitmap)
                // A 2 px black stroke is drawn first and the colored fill second, so the fill
                // covers the inner half of the stroke.
                val outline = Paint(visiblePaint).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 2f
                    this.color = Color.BLACK
                }
                // Ascent is negative, so a baseline at glyphInset - ascent puts the top of the
                // text exactly at the inset.
                layer.drawText(text, glyphInset, glyphInset - visiblePaint.ascent(), outline)
                layer.drawText(text, glyphInset, glyphInset - visiblePaint.ascent(), visiblePaint)
                // 在主线程重新检查 enabled/epoch；投递失败时位图须立即回收。
                delivered = post {
                    // This runs on the main thread. If the overlay was released, disabled or had
                    // its epoch changed since the job started, the bitmap is recycled instead of
                    // cached.
                    if (released || !overlayEnabled || epoch != glyphEpoch) bitmap.recycle()
                    else {
                        glyphs.put(glyphKey, bitmap)
                        schedule()
                    }
                    // After an epoch bump the set was already cleared and may hold a newer job for
                    // this key, so only a matching epoch removes it.
                    if (epoch == glyphEpoch) pendingGlyphs.remove(glyphKey)
                }
                if (!delivered) bitmap.recycle()
            } finally {
                // Runs on cancellation or exception as well, so an undelivered key does not stay
                // pending and block a later render.
                if (!delivered && epoch == glyphEpoch) pendingGlyphs.remove(glyphKey)
            }
        }
    }
    override fun onDraw(canvas: Canvas) {
        if (released || !overlayEnabled || width <= 0 || height <= 0) return
        // frameNanos is 0 until the first doFrame, so System.nanoTime() stands in for it until
        // then.
        val clock = readClock(frameNanos.takeIf { it > 0L } ?: System.nanoTime())
        val timeMs = mediaTimeMs(clock)
        // Unrecognized area values fall back to a quarter of the height.
        val area = when (look.area) {
            "full" -> 1f
            "half" -> .5f
            "three" -> .75f
            else -> .25f
        }
        val rowHeight = paint.fontSpacing + resources.displayMetrics.density * 2
        // Example: with height 1080 and area 0.25, there are 270 - 12 = 258 px; at a row height of
        // 54 that gives 4 lanes. There is always at least 1 lane.
        val laneCount = (((height * area - 12f) / rowHeight).toInt()).coerceAtLeast(1)
        timeline.tick(timeMs, width.toFloat(), laneCount, look, measure)
        if (tracing && SystemClock.elapsedRealtime() - lastTraceMs >= 2_000L) {
            lastTraceMs = SystemClock.elapsedRealtime()
            trace { "draw time=$timeMs playing=${clock.playing} cues=${cues?.size} active=${timeline.active.size} glyphs=${glyphs.size()} size=${width}x$height" }
        }
        val laneHeight = rowHeight
        // Example: an opacity of 0.8 gives an alpha of 204, which applies to bitmaps and the
        // own-cue outline alike.
        bitmapPaint.alpha = (255 * look.opacity).toInt()
        for (active in timeline.active) {
            val glyphKey = active.glyphKey
            if (active.cue.isOwn) {
                // 用白色圆角框标出自己发送的弹幕。
                val laneX = active.x(timeMs)
                // There is a 6 px top margin. The bitmap below uses the same y minus glyphInset.
                val laneY = 6f + active.lane * laneHeight
                ownOutline.alpha = bitmapPaint.alpha
                canvas.drawRoundRect(laneX - 3f, laneY - 2f, laneX + active.width + 3f,
                    laneY + paint.descent() - paint.ascent() + 2f, 4f, 4f, ownOutline)
            }
            val glyph = glyphs[glyphKey]
            // A missing glyph is requested lazily and skipped for this frame. Its delivery calls
            // schedule(), which brings it onto the screen.
            if (glyph == null && active.width <= 4_000f) prepareGlyph(glyphKey, active.text, active.cue.color, active.width)
            if (glyph != null) canvas.drawBitmap(
                glyph, active.x(timeMs) - glyphInset, 6f + active.lane * laneHeight - glyphInset, bitmapPaint,
            )
        }
        if (clock.playing) prefetchAround(timeMs)
        if (clock.playing) {
            // A null delay schedules nothing, 0 requests the next vsync, and a positive value
            // wakes later through postDelayed. While paused, no frame is requested here, and only
            // player events or other triggers resume drawing.
            danmakuFrameDelayMs(
                timeMs,
                timeline.nextTimeMs(),
                timeline.active.any { it.cue.mode == "scroll" },
                timeline.active.minOfOrNull { it.cue.timeMs + it.duration },
                clock.speed,
            )?.let { delayMs ->
                if (delayMs == 0L) schedule() else postDelayed(wake, delayMs)
            }
        }
    }

    /**
     * Calling this again has no effect. released is set before anything else, so glyph posts that
     * are still queued recycle their bitmaps. Afterwards, update and setOverlayEnabled return
     * immediately.
     */
    fun release() {
        if (released) return
        released = true
        cancelFrame()
        glyphScope.cancel()
        pendingGlyphs.clear()
        player?.let { it.removeListener(listener) }
        player = null
        cues = null
        sent = null
        timeline.clear()
        widths.clear()
        colors.clear()
        glyphs.evictAll()
        invalidate()
    }

    /**
     * Without a player, the offline position source and OfflinePlaybackBridge supply the clock.
     * With a player, a negative position reads as 0 and speed is at least 0.1.
     */
    private fun readClock(fallbackNanos: Long): DanmakuClock {
        val active = player ?: return DanmakuClock(
            offlinePosition(),
            OfflinePlaybackBridge.INSTANCE.isPlaying(),
            OfflinePlaybackBridge.INSTANCE.playbackSpeed(),
            fallbackNanos,
        )
        val position = active.currentPosition
        val speed = active.playbackParameters.speed.coerceAtLeast(.1f)
        return DanmakuClock((position).takeIf { it >= 0L } ?: 0L, active.isPlaying, speed, fallbackNanos)
    }

    /**
     * 开关覆盖层；关闭时设为 INVISIBLE。
     */
    fun setOverlayEnabled(enabled: Boolean) {
        if (released) return
        if (overlayEnabled != enabled) trace { "enabled=$enabled attached=${isAttachedToWindow} shown=${isShown}" }
        if (overlayEnabled == enabled) {
            if (enabled) schedule()
            return
        }
        overlayEnabled = enabled
        visibility = if (enabled) View.VISIBLE else View.INVISIBLE
        if (enabled) {
            // The timeline is rebuilt so that cues that would have been on screen while the
            // overlay was disabled are not drawn at stale positions.
            timeline.reset()
            player?.let { it.addListener(listener) }
            schedule()
        } else {
            cancelFrame()
            player?.let { it.removeListener(listener) }
            // 作废进行中的字形任务。
            glyphEpoch++
            glyphJobs.cancelChildren()
            pendingGlyphs.clear()
            prefetchWindow.reset()
        }
    }

    /**
     * Players and lists are compared by identity. A new list instance rebuilds the timeline even
     * when its contents are equal.
     */
    fun update(
        nextPlayer: Player?,
        nextOfflinePosition: () -> Long,
        nextCues: List<PlayerDanmakuCue>,
        nextSent: List<PlayerDanmakuCue>,
        nextLook: DanmakuLook,
    ) {
        if (released) return
        val playerChanged = player !== nextPlayer
        if (playerChanged) {
            player?.let { it.removeListener(listener) }
            player = nextPlayer
            if (overlayEnabled) player?.let { it.addListener(listener) }
        }
        offlinePosition = nextOfflinePosition
        // Example: a fontSize of 16 at scaledDensity 3 gives a text size of 48 px.
        val nextTextPx = nextLook.fontSize * resources.displayMetrics.scaledDensity
        val cuesChanged = cues !== nextCues || sent !== nextSent
        if (tracing && (playerChanged || cuesChanged)) android.util.Log.i(
            "JP_Danmaku",
            "update playerChanged=$playerChanged cues=${nextCues.size} enabled=$overlayEnabled shown=$isShown position=${nextPlayer?.let { it.currentPosition }}",
        )
        if (playerChanged) {
            timeline.reset()
            clockBaseNanos = 0L
        }
        // Only the fields that affect layout reset the timeline. Opacity is applied through
        // paint.alpha and bitmapPaint without a reset.
        if (look.externalVisible != nextLook.externalVisible || look.speed != nextLook.speed ||
            look.area != nextLook.area || look.antiOverlap != nextLook.antiOverlap ||
            look.scroll != nextLook.scroll || look.top != nextLook.top || look.bottom != nextLook.bottom
        ) timeline.reset()
        look = nextLook
        // 字号变化后旧的宽度与字形全部作废。
        if (paint.textSize != nextTextPx) {
            paint.textSize = nextTextPx
            glyphEpoch++
            glyphJobs.cancelChildren()
            pendingGlyphs.clear()
            prefetchWindow.reset()
            widths.clear()
            glyphs.evictAll()
            timeline.reset()
        }
        paint.alpha = (255 * look.opacity).toInt()
        if (cuesChanged) {
            cues = nextCues
            sent = nextSent
            prefetchWindow.reset()
            timeline.replace(
                mergePlayerDanmaku(nextCues, nextSent).distinctBy { "${it.timeMs}|${it.mode}|${it.text}" }
            )
        }
        schedule()
    }

    /**
     * The overlay takes no clicks or focus and is hidden from accessibility services.
     */
    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}
