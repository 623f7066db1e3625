package com.jp.runtime.shorts

import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer
import com.jp.runtime.shorts.internal.Assertions
import com.jp.runtime.shorts.internal.AudioAttributes
import com.jp.runtime.shorts.internal.BandwidthMeter
import com.jp.runtime.shorts.internal.ClippingBuilder
import com.jp.runtime.shorts.internal.ClippingProperties
import com.jp.runtime.shorts.internal.ComponentListener
import com.jp.runtime.shorts.internal.ComponentSupplier
import com.jp.runtime.shorts.internal.Cues
import com.jp.runtime.shorts.internal.DefaultRendererFactory
import com.jp.runtime.shorts.internal.DrmBuilder
import com.jp.runtime.shorts.internal.ExoPlayerImpl
import com.jp.runtime.shorts.internal.HandlerWrapper
import com.jp.runtime.shorts.internal.ImmutableArrayList
import com.jp.runtime.shorts.internal.ListenerEntry
import com.jp.runtime.shorts.internal.LiveConfiguration
import com.jp.runtime.shorts.internal.LiveConfigurationBuilder
import com.jp.runtime.shorts.internal.LoadController
import com.jp.runtime.shorts.internal.LocalConfiguration
import com.jp.runtime.shorts.internal.MediaItem
import com.jp.runtime.shorts.internal.MediaLog
import com.jp.runtime.shorts.internal.MediaMetadata2
import com.jp.runtime.shorts.internal.MediaSourceFactory
import com.jp.runtime.shorts.internal.MediaSourceHolder
import com.jp.runtime.shorts.internal.MediaSourceSnapshot
import com.jp.runtime.shorts.internal.MediaUtil
import com.jp.runtime.shorts.internal.MediaVersion
import com.jp.runtime.shorts.internal.PlaybackException
import com.jp.runtime.shorts.internal.PlayerBuilder
import com.jp.runtime.shorts.internal.PlayerListener
import com.jp.runtime.shorts.internal.PlaylistTimeline
import com.jp.runtime.shorts.internal.PlaylistUpdateEvent
import com.jp.runtime.shorts.internal.PreloadManager
import com.jp.runtime.shorts.internal.PreloadManagerBuilder
import com.jp.runtime.shorts.internal.PreloadSource
import com.jp.runtime.shorts.internal.PreloadStatus
import com.jp.runtime.shorts.internal.PreloadStatusFactory
import com.jp.runtime.shorts.internal.PreloadTask
import com.jp.runtime.shorts.internal.ReleaseWaiter
import com.jp.runtime.shorts.internal.RequestMetadata
import com.jp.runtime.shorts.internal.SeekPositionException
import com.jp.runtime.shorts.internal.ShuffleOrder
import com.jp.runtime.shorts.internal.TrackSelectorImpl
import com.tencent.shadow.core.runtime.UriConverter
import java.util.Collections
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drives one shared player for a vertical list of short cards. It resolves each card's playback
 * through the repository, registers neighbours with the preload manager, and stores progress on
 * switch, pause and release. Its state properties are Compose state, so the UI recomposes when
 * they change.
 */
internal class ShortsPlaybackCoordinator(
    context: Context,
    private val repository: ShortsRepository,
) : PlayerListener {
    private val appContext = context.applicationContext
    private val session = ShortsSessionStore(appContext)

    // Only the cards next to the current one are preloaded.
    private val targetPreloadStatus = PreloadStatusFactory { rankingData ->
        if (abs(rankingData - currentIndex) == 1) {
            PreloadStatus(
                2,
                preloadStartPositionsMs[rankingData] ?: 0L,
                12_000L,
            )
        } else {
            PreloadStatus.NOT_PRELOADED
        }
    }
    private val preloadBuilder = PreloadManagerBuilder(appContext, targetPreloadStatus)
    private val preloadStartPositionsMs = mutableMapOf<Int, Long>()
    private val mediaItems = mutableMapOf<Long, MediaItem>()
    private val playbacks = mutableMapOf<Long, ShortPlayback>()
    private val localPositions = mutableMapOf<Long, PlaybackPosition>()

    // The player shares its components with the preload manager.
    val player: ExoPlayer = run {
        val builderContext = preloadBuilder.context
        val playerBuilder = PlayerBuilder(builderContext)
        // The media source factory, bandwidth meter, renderers factory, load control and looper
        // all come from preloadBuilder. This means preloaded sources were prepared with the same
        // components the player uses. Only the track selector is created fresh.
        val mediaSourceFactory = preloadBuilder.mediaSourceFactorySupplier.get() as MediaSourceFactory?
        Assertions.checkState(!playerBuilder.buildCalled)
        playerBuilder.mediaSourceFactorySupplier = ComponentSupplier { mediaSourceFactory }
        val bandwidthMeter = BandwidthMeter.getSingletonInstance(preloadBuilder.bandwidthMeterProvider.context)
        Assertions.checkState(!playerBuilder.buildCalled)
        playerBuilder.bandwidthMeterSupplier = ComponentSupplier { bandwidthMeter }
        val renderersFactory = preloadBuilder.renderersFactorySupplier.get() as DefaultRendererFactory
        Assertions.checkState(!playerBuilder.buildCalled)
        playerBuilder.renderersFactorySupplier = ComponentSupplier { renderersFactory }
        val loadControl = preloadBuilder.loadControlSupplier.get() as LoadController
        Assertions.checkState(!playerBuilder.buildCalled)
        playerBuilder.loadControlSupplier = ComponentSupplier { loadControl }
        Assertions.checkState(!playerBuilder.buildCalled)
        playerBuilder.looper = preloadBuilder.preloadLooper
        val trackSelector = TrackSelectorImpl(builderContext)
        Assertions.checkState(!playerBuilder.buildCalled)
        playerBuilder.trackSelectorSupplier = ComponentSupplier { trackSelector }
        Assertions.checkState(!playerBuilder.buildCalled)
        // Setting buildCalled before constructing marks the builder as used, so every checkState
        // above would now fail on reuse.
        playerBuilder.buildCalled = true
        val exoPlayer = ExoPlayerImpl(playerBuilder)
        exoPlayer.setRepeatMode(1)

        val audioAttributes = AudioAttributes(3)
        exoPlayer.verifyApplicationThread()
        val listeners = exoPlayer.listeners
        // Attributes are pushed to renderers and listeners only when they differ. The internal
        // message always carries the current attributes, and flushEvents delivers the queued
        // change event.
        if (!exoPlayer.playerReleased) {
            if (exoPlayer.audioAttributes != audioAttributes) {
                exoPlayer.audioAttributes = audioAttributes
                exoPlayer.sendRendererMessage(1, 3, audioAttributes)
                listeners.queueEvent(20) { it.onAudioAttributesChanged(audioAttributes) }
            }
            val currentAttributes = exoPlayer.audioAttributes
            val handler = exoPlayer.internalPlayer.handler
            val message = HandlerWrapper.obtainSystemMessage()
            message.message = handler.androidHandler.obtainMessage(31, 1, 0, currentAttributes)
            message.sendToTarget()
            listeners.flushEvents()
        }

        exoPlayer.verifyApplicationThread()
        if (!exoPlayer.playerReleased) {
            exoPlayer.audioBecomingNoisyManager.setEnabled(true)
        }
        // Registers the coordinator so playback errors reach onPlayerError.
        listeners.add(this@ShortsPlaybackCoordinator)
        exoPlayer
    }
    /**
     * Must stay below player: player reads preloadBuilder's suppliers before this block marks the
     * builder as built.
     */
    private val preloadManager = run {
        Assertions.checkState(!preloadBuilder.buildCalled)
        preloadBuilder.buildCalled = true
        PreloadManager(preloadBuilder)
    }

    var activeWorkId by mutableStateOf<Long?>(null)
        private set

    var playback by mutableStateOf<ShortPlayback?>(null)
        private set

    var loading by mutableStateOf(false)
        private set

    var failed by mutableStateOf(false)
        private set

    var muted by mutableStateOf(session.muted)
        private set

    private var currentCard: ShortCard? = null
    private var currentIndex = 0
    private var activationGeneration = 0L
    private var lifecycleActive = false
    private var released = false

    /**
     * Runs after muted is read from the session, so the player starts at the stored volume.
     */
    init {
        applyVolume()
    }

    suspend fun activate(
        card: ShortCard,
        index: Int,
        force: Boolean = false,
    ) {
        if (released) return
        // Same card already shown and healthy: only the preload ranking moves, and nothing is
        // reloaded. force skips this path.
        if (!force && activeWorkId == card.id && playback != null && !failed) {
            currentIndex = index
            preloadManager.setCurrentPlayingIndex(index)
            preloadManager.invalidate()
            if (lifecycleActive) (player as ExoPlayerImpl).setPlayWhenReady(true)
            return
        }

        // Must run before currentCard, playback and activeWorkId change, because it saves the
        // outgoing card's position from those fields.
        saveCurrentProgress()
        (player as ExoPlayerImpl).setPlayWhenReady(false)
        // Each activation takes a new generation. A resolve that finishes after a newer activation
        // or release sees a mismatch and drops its result.
        val generation = activationGeneration + 1L
        activationGeneration = generation
        // Clears cached playback and media item, so a retry resolves again instead of reusing a
        // failed entry.
        if (force) invalidate(card.id)

        val cached = playbacks[card.id]
        currentCard = card
        currentIndex = index
        activeWorkId = card.id
        playback = cached
        loading = cached == null
        failed = false
        session.selectWork(card.id, muted)
        preloadManager.setCurrentPlayingIndex(index)
        preloadManager.invalidate()

        val resolved = cached ?: try {
            withContext(Dispatchers.IO) { repository.resolve(card) }
        } catch (caught: CancellationException) {
            throw caught
        } catch (_: Exception) {
            // Only the still-current activation may flag the failure. A stale one would mark the
            // wrong card.
            if (activeWorkId == card.id && generation == activationGeneration) {
                loading = false
                failed = true
            }
            return
        }

        // The card may have changed, or the coordinator been released, while resolving on IO.
        if (released || activeWorkId != card.id || generation != activationGeneration) return
        val mediaItem = register(card.id, index, resolved)
        val registry = preloadManager.registry
        // The registry lookup holds the same lock register() uses to write both maps.
        val containsKey = synchronized(registry) {
            (registry.tasksByItem as HashMap<*, *>).containsKey(mediaItem)
        }
        val source = if (containsKey) preloadManager.registry.getTask(mediaItem)!!.getPreloadSource() else null
        if (source == null) {
            // Throws IllegalStateException when the item has no preloaded source registered.
            error("short_preload_source_unavailable")
        }
        val startPositionMs = resumePositionMs(card.id, resolved)
        playback = resolved
        loading = false
        failed = false

        // Replaces the playlist with the preloaded source at the resume position.
        val exoPlayer = player as ExoPlayerImpl
        exoPlayer.verifyApplicationThread()
        val sources = Collections.singletonList(source)
        exoPlayer.verifyApplicationThread()
        exoPlayer.getCurrentWindowIndexInternal(exoPlayer.playbackInfo)
        exoPlayer.getCurrentPosition()
        exoPlayer.pendingOperationAcks++
        val snapshots = exoPlayer.mediaSourceHolderSnapshots
        snapshots.clear()
        val holders = ArrayList<MediaSourceHolder>()
        for (i in sources.indices) {
            val holder = MediaSourceHolder(sources[i], exoPlayer.useLazyPreparation)
            holders.add(holder)
            snapshots.add(i, MediaSourceSnapshot(holder.uid, holder.mediaSource))
        }
        val previousShuffleOrder = exoPlayer.shuffleOrder
        val holderCount = holders.size
        // The new shuffle order is seeded from the previous order's random, and sized to the
        // single new holder.
        exoPlayer.shuffleOrder = ShuffleOrder(Random(previousShuffleOrder.random.nextLong())).cloneAndInsert(holderCount)
        val timeline = PlaylistTimeline(snapshots, exoPlayer.shuffleOrder)
        val windowCount = timeline.windowCount
        // A non-empty timeline must have a window to seek into.
        if (!timeline.isEmpty() && windowCount <= 0) {
            throw SeekPositionException()
        }
        val maskedInfo = exoPlayer.maskTimelineAndPosition(
            exoPlayer.playbackInfo,
            timeline,
            exoPlayer.getPeriodPositionOrMaskWindowPosition(timeline, 0, startPositionMs),
        )
        // State 1 is kept as is. Otherwise the choice depends on whether the timeline has a
        // window.
        val maskingState = if (maskedInfo.playbackState == 1) {
            1
        } else if (!timeline.isEmpty() && windowCount > 0) {
            2
        } else {
            4
        }
        val newInfo = ExoPlayerImpl.maskPlaybackState(maskedInfo, maskingState)
        val internalPlayer = exoPlayer.internalPlayer
        // Converts milliseconds to microseconds, e.g. 1_500 ms gives 1_500_000 µs.
        val startPositionUs = MediaUtil.msToUs(startPositionMs)
        internalPlayer.handler
            .obtainMessage(17, PlaylistUpdateEvent(holders, exoPlayer.shuffleOrder, 0, startPositionUs))
            .sendToTarget()
        exoPlayer.updatePlaybackInfo(
            newInfo,
            0,
            exoPlayer.playbackInfo.periodId.periodUid != newInfo.periodId.periodUid &&
                !exoPlayer.playbackInfo.timeline.isEmpty(),
            4,
            exoPlayer.getCurrentPositionUsInternal(newInfo),
            -1,
            false,
        )
        exoPlayer.prepare()
        if (lifecycleActive) exoPlayer.setPlayWhenReady(true)
        session.save(card.id, resolved.episodeKey, startPositionMs, muted)
        preloadManager.setCurrentPlayingIndex(index)
        preloadManager.invalidate()
    }

    suspend fun preload(
        card: ShortCard,
        index: Int,
    ) {
        // Only direct neighbours of the current card are preloaded. The check repeats after
        // resolving, since currentIndex may have moved meanwhile.
        if (released || abs(index - currentIndex) != 1) return
        if (card.id in playbacks) return
        val resolved = try {
            withContext(Dispatchers.IO) { repository.resolve(card) }
        } catch (caught: CancellationException) {
            throw caught
        } catch (_: Exception) {
            // Preload failures are ignored. activate resolves the card again when it is shown.
            return
        }
        if (released || abs(index - currentIndex) != 1) return
        register(card.id, index, resolved)
        // Ranks stay relative to the current card, not to the preloaded index.
        preloadManager.setCurrentPlayingIndex(currentIndex)
        preloadManager.invalidate()
    }

    suspend fun retry(
        card: ShortCard,
        index: Int,
    ) {
        activate(card, index, force = true)
    }

    fun onResume() {
        lifecycleActive = true
        // Playback resumes only when a playable item is shown.
        if (playback != null && !failed) (player as ExoPlayerImpl).setPlayWhenReady(true)
    }

    fun onPause() {
        // Repeated pauses do not save progress twice.
        if (!lifecycleActive) return
        lifecycleActive = false
        saveCurrentProgress()
        (player as ExoPlayerImpl).setPlayWhenReady(false)
    }

    fun toggleMuted() {
        muted = !muted
        applyVolume()
        session.updateMuted(muted)
    }

    /**
     * An explicit hint wins over the stored work id.
     */
    fun preferredWorkId(workIdHint: Long?): Long? = workIdHint ?: session.workId

    fun release() {
        if (released) return
        // Must run before teardown, because it reads the player's position and duration.
        saveCurrentProgress()
        released = true
        // Invalidates any activate still waiting on a resolve.
        activationGeneration += 1L
        (player as ExoPlayerImpl).removeListener(this)

        val exoPlayer = player as ExoPlayerImpl
        val registeredModules = synchronized(MediaVersion::class.java) { MediaVersion.registeredModules }
        MediaLog.info(
            "ExoPlayerImpl",
            "Release " + Integer.toHexString(System.identityHashCode(exoPlayer)) +
                " [AndroidXMedia3/1.10.1] [" + MediaUtil.DEVICE_DEBUG_INFO + "] [" + registeredModules + "]",
        )
        exoPlayer.verifyApplicationThread()
        exoPlayer.audioBecomingNoisyManager.setEnabled(false)
        exoPlayer.wakeLockManager.setStayAwake(false)
        exoPlayer.wifiLockManager.setStayAwake(false)
        val outputCallbackManager = exoPlayer.outputCallbackManager
        // The output callback is unregistered only on SDK 34 and above.
        if (outputCallbackManager != null && Build.VERSION.SDK_INT >= 34) {
            outputCallbackManager.unregister()
        }
        val handlerHolder = exoPlayer.handlerHolder
        (handlerHolder.handler as HandlerWrapper).removeAllMessages()
        (handlerHolder.player as ExoPlayerImpl).removeListener(handlerHolder.listener as ComponentListener)

        // Waits up to 500 ms for the playback thread to release.
        val internalPlayer = exoPlayer.internalPlayer
        // A playback thread that is already released or dead counts as released in time.
        val releasedInTime = if (!internalPlayer.released && internalPlayer.playbackLooper.thread.isAlive) {
            internalPlayer.released = true
            val waiter = ReleaseWaiter(internalPlayer.clock)
            internalPlayer.handler.obtainMessage(7, waiter).sendToTarget()
            waiter.blockUninterruptible(500L)
        } else {
            true
        }
        if (!releasedInTime) {
            // The coordinator was removed above, so this timeout error reaches only the remaining
            // listeners. They are released right after.
            exoPlayer.listeners.sendEvent(10) { it.onPlayerError(PlaybackException.releaseTimedOut()) }
        }
        exoPlayer.listeners.release()
        exoPlayer.playbackInfoUpdateHandler.removeAllMessages()

        val analyticsCollector = exoPlayer.analyticsCollector
        @Suppress("UNCHECKED_CAST")
        val bandwidthListeners =
            exoPlayer.bandwidthMeter.eventDispatcher.listeners as CopyOnWriteArrayList<ListenerEntry>
        // CopyOnWriteArrayList iterates over a snapshot, so removing during the loop is allowed.
        for (entry in bandwidthListeners) {
            if (entry.listener === analyticsCollector) {
                entry.released = true
                bandwidthListeners.remove(entry)
            }
        }

        var info = exoPlayer.playbackInfo
        // An estimated position is taken before the offload-sleeping info is masked to idle.
        if (info.sleepingForOffload) {
            info = info.copyWithEstimatedPosition()
            exoPlayer.playbackInfo = info
        }
        val idleInfo = ExoPlayerImpl.maskPlaybackState(info, 1)
        exoPlayer.playbackInfo = idleInfo
        val loadingInfo = idleInfo.copyWithLoadingMediaPeriodId(idleInfo.periodId)
        exoPlayer.playbackInfo = loadingInfo
        // Nothing counts as buffered past the current position once released.
        loadingInfo.bufferedPositionUs = loadingInfo.positionUs
        exoPlayer.playbackInfo.totalBufferedDurationUs = 0L

        val collector = exoPlayer.analyticsCollector
        val collectorHandler = collector.handler!!
        // The analytics collector is released on its own handler thread.
        collectorHandler.post { collector.releaseInternal() }
        exoPlayer.removeSurfaceCallbacks()
        val surface: Surface? = exoPlayer.ownedSurface
        if (surface != null) {
            surface.release()
            exoPlayer.ownedSurface = null
        }
        exoPlayer.currentCues = Cues.EMPTY_TIME_ZERO
        exoPlayer.playerReleased = true
        preloadManager.release()
    }

    /**
     * Errors are ignored after release or when nothing is shown, so an empty screen never turns
     * into a failure.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (!released && playback != null) {
            loading = false
            failed = true
        }
    }

    private fun applyVolume() {
        val volume = if (muted) 0f else 1f
        val exoPlayer = player as ExoPlayerImpl
        exoPlayer.verifyApplicationThread()
        val clamped = MediaUtil.constrainValue(volume, 0f, 1f)
        // Returns early when the volume is unchanged, so no message or event is sent.
        if (exoPlayer.volume == clamped) return
        exoPlayer.volume = clamped
        exoPlayer.internalPlayer.handler.obtainMessage(32, clamped).sendToTarget()
        exoPlayer.listeners.sendEvent(22) { it.onVolumeChanged(clamped) }
    }

    private fun register(
        cardId: Long,
        index: Int,
        playback: ShortPlayback,
    ): MediaItem {
        playbacks[cardId] = playback
        // The start position is stored under the ranking index that targetPreloadStatus reads.
        preloadStartPositionsMs[index] = resumePositionMs(cardId, playback)
        val existing = mediaItems[cardId]
        // The existing item is reused when its URI still matches the URL. This includes both being
        // null. Otherwise the stale item is removed from the preload manager.
        if (existing != null && existing.localConfiguration?.uri?.toString() == playback.mediaUrl) return existing
        existing?.let(preloadManager::remove)

        val clipping = ClippingBuilder()
        DrmBuilder(24)
        val liveConfiguration = LiveConfigurationBuilder()
        // A null mediaUrl gives an item with no local configuration.
        val mediaUri: Uri? = playback.mediaUrl?.let { UriConverter.parse(it) }
        val localConfiguration = mediaUri?.let {
            // The last argument is the unset time value.
            LocalConfiguration(
                it,
                null,
                null,
                Collections.emptyList<Any>(),
                null,
                ImmutableArrayList.EMPTY,
                -9223372036854775807L,
            )
        }
        val mediaItem = MediaItem(
            "short:$cardId:${playback.episodeKey}",
            ClippingProperties(clipping),
            localConfiguration,
            LiveConfiguration(liveConfiguration),
            MediaMetadata2.EMPTY,
            RequestMetadata.EMPTY,
        )
        mediaItems[cardId] = mediaItem

        // Adds the item to the preload manager under the given ranking index.
        val mediaSource = preloadManager.mediaSourceFactory.createMediaSource(mediaItem)
        val sourceItem = mediaSource.getMediaItem()
        val sourceFactory = preloadManager.preloadSourceFactory
        val preloadSource = PreloadSource(
            mediaSource,
            sourceFactory.preloadControl,
            sourceFactory.trackSelector,
            sourceFactory.bandwidthMeter,
            sourceFactory.rendererCapabilities,
            sourceFactory.allocator,
            sourceFactory.preloadLooper,
        )
        val task = PreloadTask(preloadManager, sourceItem, index, preloadSource)
        val registry = preloadManager.registry
        val taskSource = task.getPreloadSource()
        // Both maps are written under one lock, so lookups by item and by source stay consistent.
        synchronized(registry) {
            @Suppress("UNCHECKED_CAST")
            (registry.tasksByItem as HashMap<Any?, Any?>)[sourceItem] = task
            @Suppress("UNCHECKED_CAST")
            (registry.itemsBySource as HashMap<Any?, Any?>)[taskSource] = sourceItem
        }
        return mediaItem
    }

    private fun saveCurrentProgress() {
        val card = currentCard ?: return
        val activePlayback = playback ?: return
        if (activeWorkId != card.id) return
        // Negative values, such as an unknown duration, are clamped to 0.
        val currentPositionMs = (player as ExoPlayerImpl).currentPosition.coerceAtLeast(0L)
        val durationMs = (player as ExoPlayerImpl).duration.coerceAtLeast(0L)
        // The in-memory position takes precedence over the session in resumePositionMs.
        localPositions[card.id] =
            com.jp.runtime.shorts.PlaybackPosition(
                episodeKey = activePlayback.episodeKey,
                positionMs = currentPositionMs,
            )
        session.save(card.id, activePlayback.episodeKey, currentPositionMs, muted)
        // Positions of 10_000 ms or more count as a meaningful watch.
        if (currentPositionMs >= 10_000L) repository.markMeaningfullyWatched(card.id)
        repository.saveProgress(
            playback = activePlayback,
            collectionId = card.id,
            positionSeconds = currentPositionMs / 1_000L,
            durationSeconds = durationMs / 1_000L,
        )
    }

    private fun resumePositionMs(
        cardId: Long,
        playback: ShortPlayback,
    ): Long =
        localPositions[cardId]
            ?.takeIf { it.episodeKey == playback.episodeKey }
            ?.positionMs
            ?: session.resumePositionMs(cardId, playback)

    private fun invalidate(cardId: Long) {
        repository.invalidate(cardId)
        playbacks.remove(cardId)
        mediaItems.remove(cardId)?.let(preloadManager::remove)
    }
}
