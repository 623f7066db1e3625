/*
 * Plays a downloaded item through one shared ExoPlayer into a caller's Surface. The source is
 * either a plain file that JpFileDownloads reports as playable, or the download cache when its
 * index entry has state 3. play resolves the source on the calling thread, then startOnMain runs
 * the build on the main looper. There startSession tears down any earlier player and stores the
 * new one in the shared volatile fields that the getters read. A listener saves progress every 15
 * s while playing, and also on pauses, seeks and release; runPlayer sends control calls to the
 * main thread, and release blocks until teardown there has finished.
 */
package com.jp.bootstrap

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player.Listener as PlayerListener
import androidx.media3.common.Player.PositionInfo
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.jp.runtime.download.JpDownloadRuntime
import com.jp.runtime.download.JpFileDownloads
import com.jp.runtime.download.JpHostProcess
import com.jp.runtime.download.JpOfflinePlaybackKt.offlineReleaseDispatch
import com.jp.runtime.download.JpOfflinePlaybackKt.offlineVideoAspectRatio
import com.jp.runtime.download.JpOfflinePlaybackKt.withCachedResolvedUri
import com.jp.runtime.download.JpOfflinePlaybackProgress
import com.jp.runtime.download.JpOfflinePlaybackProgressKt.offlineResumeSeekMs
import com.jp.runtime.download.OfflineReleaseDispatch
import com.jp.runtime.download.copyWithSniffedMimeType
import com.jp.runtime.download.readMediaPrefix
import com.jp.runtime.download.sniffMediaMimeType
import com.jp.runtime.shell.FilmEnhancementPaint
import com.jp.runtime.shell.FilmEnhancementSession
import com.jp.runtime.shell.FilmEnhancementSetting
import com.jp.runtime.shell.StreamingMediaRuntime
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Plays completed offline downloads, with film enhancement when a [TextureView] is supplied.
 */
object JpOfflinePlayback {

    private const val TAG = "JpOfflinePlayback"
    /**
     * Period between progress saves while playback runs; onIsPlayingChanged arms the first tick
     * and progressTick re-posts itself with the same delay.
     */
    private const val PROGRESS_SAVE_INTERVAL_MS = 15_000L
    /**
     * 1024 × 1024 = 1,048,576 bytes. A cached download whose bytes sniff as HLS, but whose request
     * was not HLS, is refused when fewer bytes than this were downloaded.
     */
    private const val MIN_COMPLETE_HLS_BYTES = 1024L * 1024L

    /**
     * Current player, written by startSession and releaseInternal. It is volatile so that getters
     * on other threads see the latest instance or null.
     */
    @Volatile
    private var player: ExoPlayer? = null

    @Volatile
    private var activeContentId: String? = null

    /**
     * Last positive ratio from onVideoSizeChanged or the enhancement session callback; 0 means
     * none is known, and releaseInternal resets it to 0.
     */
    @Volatile
    private var activeVideoAspectRatio: Float = 0f

    /**
     * Application context for progress saves; it is set only after a player has been set up and is
     * cleared on release. progressTick stops once it is null.
     */
    @Volatile
    private var progressApp: Context? = null

    /**
     * Present only when play received a TextureView; it is detached and cleared on every release.
     */
    private var enhancementSession: FilmEnhancementSession? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Saves progress and re-posts itself every 15 s, but only while the player reports playing.
     * Once any field is null or playback stops, the chain ends until onIsPlayingChanged posts it
     * again.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            val current = player ?: return
            val app = progressApp ?: return
            val id = activeContentId ?: return
            if (current.isPlaying) {
                JpOfflinePlaybackProgress.INSTANCE.save(app, id, current.currentPosition, current.duration)
                mainHandler.postDelayed(this, PROGRESS_SAVE_INTERVAL_MS)
            }
        }
    }

    @JvmStatic
    fun activeContentId(): String? = activeContentId

    @JvmStatic
    fun videoAspectRatio(): Float = activeVideoAspectRatio

    /**
     * Public entry without film enhancement; it delegates to the internal overload with a null
     * TextureView. It returns false on a blank id, an invalid surface, a missing download or a
     * failed start.
     */
    @JvmStatic
    @JvmOverloads
    fun play(
        context: Context,
        surface: Surface,
        contentId: String,
        initialSeekMs: Long,
        playWhenReady: Boolean = false,
    ): Boolean = play(
        context = context,
        surface = surface,
        contentId = contentId,
        initialSeekMs = initialSeekMs,
        playWhenReady = playWhenReady,
        filmEnhanceView = null,
    )

    /**
     * Tries a plain downloaded file first and uses the download cache only when no file is
     * playable. The cache path needs the host process, its components and an index entry with
     * state 3; any miss returns false before the main thread is involved.
     */
    internal fun play(
        context: Context,
        surface: Surface,
        contentId: String,
        initialSeekMs: Long,
        playWhenReady: Boolean,
        filmEnhanceView: TextureView?,
    ): Boolean {
        // Trimming makes " abc " and "abc" resolve to the same download, and an all-whitespace id
        // is rejected.
        val trimmed = contentId.trim()
        if (trimmed.isEmpty() || !surface.isValid) return false

        val file = JpFileDownloads.playableFile(context, trimmed)
        if (file != null) {
            return playLocalFile(context, surface, trimmed, file, initialSeekMs, playWhenReady, filmEnhanceView)
        }

        if (!JpHostProcess.INSTANCE.available(context)) return false
        JpDownloadRuntime.prepare(context)
        // Host context captured before the main-thread block; it is used to resolve the cached
        // URI.
        val applicationContext = JpDownloadRuntime.boundHost()
        // A failure building components is logged under the derived id and becomes false rather
        // than an exception.
        val components = runCatching {
            JpDownloadRuntime.components(context)
        }.onFailure { failure ->
            Log.e(TAG, "offline cache unavailable for ${trimmed.diagnosticId()}", failure)
        }.getOrNull() ?: return false
        // Index read errors are logged and treated like a missing entry; any state other than 3
        // also returns false.
        val entry = runCatching {
            components.manager.downloadIndex.getDownload(trimmed)
        }.onFailure { failure ->
            Log.w(TAG, "offline index read failed for ${trimmed.diagnosticId()}", failure)
        }.getOrNull()
            ?.takeIf { it.state == 3 }
            ?: return false
        // Saved progress is read only when playWhenReady is true; otherwise 0 is passed, so the
        // result depends only on initialSeekMs and playWhenReady.
        val resumePositionMs = offlineResumeSeekMs(
            initialSeekMs,
            playWhenReady,
            if (playWhenReady) {
                JpOfflinePlaybackProgress.INSTANCE.readResumeMs(context, trimmed)
            } else {
                0L
            },
        )

        // The block builds player objects on the main looper. Returning false inside it refuses
        // the start, and an exception is turned into false by startOnMain.
        return startOnMain(trimmed) {
            // The data source reads from this download's cache with no write sink factory and
            // readOnly set.
            val dataSourceFactory = CacheDataSource.Factory().apply {
                setCache(components.cache)
                setCacheWriteDataSinkFactory(null)
                setFlags(1)
            }

            // Sniff the cached media prefix so the container type is known before the media item is built.
            val resolvedUri = withCachedResolvedUri(entry.request, applicationContext)
            val detectedFormat = sniffMediaMimeType(dataSourceFactory.readMediaPrefix(resolvedUri))
            // When sniffing finds nothing, a path ending in .m3u8 (in any case) still gets the HLS
            // type; otherwise mimeType stays null.
            val mimeType = detectedFormat ?: resolvedUri.uri.lastPathSegment
                ?.takeIf { it.endsWith(".m3u8", ignoreCase = true) }
                ?.let { "application/x-mpegURL" }
            val item = resolvedUri.copyWithSniffedMimeType(mimeType)
            // Covers a request of another type whose bytes sniff as an HLS playlist. With, say,
            // 300,000 bytes downloaded (under 1,048,576), start returns false and no player is
            // built.
            if (item.mimeType == "application/x-mpegURL" &&
                entry.request.mimeType != "application/x-mpegURL" &&
                entry.bytesDownloaded < MIN_COMPLETE_HLS_BYTES
            ) {
                Log.i(TAG, "offline playlist is incomplete for ${trimmed.diagnosticId()}")
                return@startOnMain false
            }

            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            // Uses the resolved item's id as the media id, with its URI, type, stream keys and
            // cache key; the clipping, live, metadata and request parts are defaults.
            val mediaEntry = item.toMediaItem()

            // startSession releases any earlier player first, so only one offline session exists
            // at a time.
            startSession(
                context = context,
                surface = surface,
                filmEnhanceView = filmEnhanceView,
                contentId = trimmed,
                mediaSourceFactory = mediaSourceFactory,
                item = mediaEntry,
                resumePositionMs = resumePositionMs,
            )
            true
        }
    }

    @JvmStatic
    fun pause() {
        // Like resume, seekTo and setPlaybackSpeed, this does nothing when no player exists at the
        // moment runPlayer's command runs.
        runPlayer { it.pause() }
    }

    @JvmStatic
    fun resume() {
        runPlayer { it.play() }
    }

    @JvmStatic
    fun seekTo(positionMs: Long) {
        // Negative positions clamp to 0, so -500 seeks to 0.
        runPlayer { it.seekTo(maxOf(0L, positionMs)) }
    }

    @JvmStatic
    fun setPlaybackSpeed(speed: Float) {
        // Clamped to 0.5–3, so 4f becomes 3f and 0.25f becomes 0.5f; playbackSpeed applies the
        // same bounds when reading.
        val resolved = speed.coerceIn(0.5f, 3f)
        runPlayer { it.setPlaybackSpeed(resolved) }
    }

    /**
     * On return, releaseInternal has finished: it runs directly when offlineReleaseDispatch says
     * INLINE for this thread. Otherwise it is posted to the main looper while the caller waits.
     */
    @JvmStatic
    fun release() {
        if (offlineReleaseDispatch(Looper.myLooper() == Looper.getMainLooper()) == OfflineReleaseDispatch.INLINE) {
            releaseInternal()
            return
        }
        val latch = CountDownLatch(1)
        val posted = mainHandler.post {
            try {
                releaseInternal()
            } finally {
                latch.countDown()
            }
        }
        // If the post is rejected, nothing is released and the caller returns at once.
        if (!posted) {
            Log.e(TAG, "offline player release could not reach main looper")
            return
        }
        // An interrupt does not end the wait early, because returning then would hand control back
        // before the player and fields are cleared.
        var interrupted = false
        while (true) {
            try {
                latch.await()
                break
            } catch (error: InterruptedException) {
                // Keep waiting for the release; the interrupt flag is restored afterwards.
                interrupted = true
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
    }

    /**
     * Saves final progress, then tears down enhancement and the player and clears every shared
     * field. It is called by release and at the start of every startSession, and with nothing
     * active it only clears fields.
     */
    private fun releaseInternal() {
        // Stops the periodic save first, so progressTick cannot run against a player that is being
        // released.
        mainHandler.removeCallbacks(progressTick)
        val app = progressApp
        val id = activeContentId
        val exoPlayer = player
        if (
            app != null &&
            id != null &&
            !id.isBlank() &&
            exoPlayer != null
        ) {
            val current = exoPlayer
            // A final save happens only with a position above 0 or a playback state of 3 or 4, the
            // same states the listener accepts for its pause save.
            if (
                current.currentPosition > 0L ||
                current.playbackState == 3 ||
                current.playbackState == 4
            ) {
                JpOfflinePlaybackProgress.INSTANCE.save(
                    app,
                    id,
                    current.currentPosition,
                    current.duration,
                )
            }
        }

        // Enhancement detaches before the player is stopped and released.
        enhancementSession?.detach()
        enhancementSession = null
        player?.stop()
        player?.release()
        player = null
        activeContentId = null
        activeVideoAspectRatio = 0f
        progressApp = null
    }

    /**
     * Returns 1 when no player exists; otherwise it returns the player's speed clamped to 0.5–3.
     */
    @JvmStatic
    fun playbackSpeed(): Float = player?.playbackParameters?.speed?.coerceIn(0.5f, 3f) ?: 1f

    /**
     * A negative position reports as 0, and so does a missing player; durationMs below follows the
     * same rule.
     */
    @JvmStatic
    fun positionMs(): Long = player?.currentPosition?.coerceAtLeast(0L) ?: 0L

    @JvmStatic
    fun durationMs(): Long = player?.duration?.coerceAtLeast(0L) ?: 0L

    @JvmStatic
    fun isPlaying(): Boolean = player?.isPlaying == true

    internal fun enhancementSetting(): FilmEnhancementSetting? = enhancementSession?.setting

    /**
     * Uses the same two-step lookup as play: a playable file counts without consulting the cache;
     * otherwise the index entry must have state 3. Index failures are logged and return false.
     */
    @JvmStatic
    fun isCompleted(context: Context, contentId: String): Boolean {
        val trimmed = contentId.trim()
        if (trimmed.isEmpty()) return false
        if (JpFileDownloads.isPlayable(context, trimmed)) return true
        if (!JpHostProcess.INSTANCE.available(context)) return false
        JpDownloadRuntime.prepare(context)
        return runCatching {
            JpDownloadRuntime.components(context).manager.downloadIndex.getDownload(trimmed)?.state == 3
        }.onFailure { failure ->
            Log.w(TAG, "offline index unavailable for ${trimmed.diagnosticId()}", failure)
        }.getOrDefault(false)
    }

    /**
     * Plays a downloaded file through the default data source. The type comes only from the
     * extension: "movie.M3U8" is HLS and every other name is treated as MP4.
     */
    private fun playLocalFile(
        context: Context,
        surface: Surface,
        contentId: String,
        file: File,
        initialSeekMs: Long,
        playWhenReady: Boolean,
        filmEnhanceView: TextureView?,
    ): Boolean {
        val mime = if (file.name.endsWith(".m3u8", ignoreCase = true)) {
            "application/x-mpegURL"
        } else {
            "video/mp4"
        }
        val resumePositionMs = offlineResumeSeekMs(
            initialSeekMs,
            playWhenReady,
            if (playWhenReady) {
                JpOfflinePlaybackProgress.INSTANCE.readResumeMs(context, contentId)
            } else {
                0L
            },
        )

        return startOnMain(contentId) {
            val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context.applicationContext))
            val uri = Uri.fromFile(file)
            // The media id is empty here, unlike the cache path, which takes it from the resolved
            // item.
            val item = MediaItem.Builder().setUri(uri).setMimeType(mime).build()
            startSession(
                context = context,
                surface = surface,
                filmEnhanceView = filmEnhanceView,
                contentId = contentId,
                mediaSourceFactory = mediaSourceFactory,
                item = item,
                resumePositionMs = resumePositionMs,
            )
            true
        }
    }

    /**
     * Runs inside startOnMain blocks on the main looper. The steps run in order: release the old
     * session, build enhancement and the new player, set output and item, attach listeners,
     * publish the shared fields, and call prepare last.
     */
    private fun startSession(
        context: Context,
        surface: Surface,
        filmEnhanceView: TextureView?,
        contentId: String,
        mediaSourceFactory: DefaultMediaSourceFactory,
        item: MediaItem,
        resumePositionMs: Long,
    ) {
        releaseInternal()
        val applicationContext = context.applicationContext
        // The paint wraps the TextureView and is switched by the session's first callback; the
        // second callback stores any non-null aspect ratio the session reports.
        val enhancementPaint = filmEnhanceView?.let(::FilmEnhancementPaint)
        val session = if (filmEnhanceView != null) {
            FilmEnhancementSession(
                context,
                { enabled: Boolean -> enhancementPaint?.setEnabled(enabled) },
                { aspectRatio: Float? -> if (aspectRatio != null) activeVideoAspectRatio = aspectRatio },
            )
        } else {
            null
        }
        enhancementSession = session

        val builder = ExoPlayer.Builder(applicationContext)
        builder.setMediaSourceFactory(mediaSourceFactory)
        // Audio settings from StreamingMediaRuntime are applied to the builder before build.
        val exoPlayer = StreamingMediaRuntime.configureFilmAudio(builder).build()
        try {
            exoPlayer.setVideoSurface(surface)
            // The start position is clamped to at least 0, and playback begins as soon as
            // preparation allows.
            exoPlayer.setMediaItem(item, maxOf(0L, resumePositionMs))
            exoPlayer.setPlayWhenReady(true)
            session?.attach(exoPlayer)
            attachProgressListener(exoPlayer, applicationContext, contentId)
            // If any step here throws, including prepare after the fields are set, the catch block
            // releases the new player, clears what was set and rethrows; startOnMain then reports
            // false.
            player = exoPlayer
            activeContentId = contentId
            progressApp = applicationContext
            exoPlayer.prepare()
        } catch (failure: Exception) {
            session?.detach()
            enhancementSession = null
            exoPlayer.release()
            // The identity check leaves the field alone when this player was never stored in it.
            if (player === exoPlayer) player = null
            activeContentId = null
            progressApp = null
            throw failure
        }
    }

    /**
     * Runs start on the main looper and returns its result: inline when already there, otherwise
     * posted with a wait of at most 3 seconds for it to begin. Any exception from start is logged
     * and reported as false.
     */
    private fun startOnMain(contentId: String, start: () -> Boolean): Boolean {
        fun runStart(): Boolean = runCatching(start)
            .onFailure { failure ->
                Log.e(TAG, "offline player start failed for ${contentId.diagnosticId()}", failure)
            }
            .getOrDefault(false)

        if (Looper.myLooper() == Looper.getMainLooper()) {
            return runStart()
        }

        var started = false
        val latch = CountDownLatch(1)
        val claimed = AtomicBoolean(false)
        mainHandler.post {
            try {
                if (claimed.compareAndSet(false, true)) started = runStart()
            } finally {
                latch.countDown()
            }
        }
        var interrupted = false
        try {
            latch.await(3L, TimeUnit.SECONDS)
        } catch (ignored: InterruptedException) {
            interrupted = true
        }
        // A timed-out or interrupted wait cancels the start unless it has already begun; a start
        // that has begun is waited for so its result is reported.
        if (claimed.compareAndSet(false, true)) {
            if (interrupted) Thread.currentThread().interrupt()
            return false
        }
        while (true) {
            try {
                latch.await()
                break
            } catch (ignored: InterruptedException) {
                interrupted = true
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
        return started
    }

    /**
     * Every log line names content by this derived form rather than by the raw id.
     */
    private fun String.diagnosticId(): String = takeLast(16)

    /**
     * Ties progress saving to player events, using the player, context and content id captured for
     * this session rather than the shared fields.
     */
    private fun attachProgressListener(player: ExoPlayer, context: Context, contentId: String) {
        player.addListener(object : PlayerListener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, playbackState: Int) = Unit

            override fun onPlaybackStateChanged(playbackState: Int) = Unit

            override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) = Unit

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Every change cancels a pending tick first, so at most one is scheduled; starting
                // to play arms the first save 15 s later.
                mainHandler.removeCallbacks(progressTick)
                if (isPlaying) {
                    mainHandler.postDelayed(progressTick, PROGRESS_SAVE_INTERVAL_MS)
                    return
                }
                val state = player.playbackState
                // On stopping, the position is saved only in playback state 3 or 4, the same
                // states releaseInternal accepts.
                if (state == 3 || state == 4) {
                    JpOfflinePlaybackProgress.INSTANCE.save(
                        context,
                        contentId,
                        player.currentPosition,
                        player.duration,
                    )
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.w(TAG, "offline play failed: ${error.errorCodeName}", error)
            }

            override fun onPositionDiscontinuity(
                oldPosition: PositionInfo,
                newPosition: PositionInfo,
                reason: Int,
            ) {
                // For reason 1 the target position is saved at once, rather than waiting for the
                // next tick.
                if (reason == 1) {
                    JpOfflinePlaybackProgress.INSTANCE.save(
                        context,
                        contentId,
                        newPosition.positionMs,
                        player.duration,
                    )
                }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                val aspectRatio = offlineVideoAspectRatio(
                    videoSize.width,
                    videoSize.height,
                    videoSize.pixelWidthHeightRatio,
                )
                // A result of 0 or less leaves the last known ratio in place.
                if (aspectRatio > 0f) activeVideoAspectRatio = aspectRatio
            }
        })
    }

    /**
     * Player commands run on the main looper, inline when already there and posted otherwise. The
     * player is read when the command runs, so a command posted before a release finds null and
     * does nothing.
     */
    private fun runPlayer(action: (ExoPlayer) -> Unit) {
        val command: () -> Unit = { player?.let(action) }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            command()
        } else {
            mainHandler.post { command() }
        }
    }
}
