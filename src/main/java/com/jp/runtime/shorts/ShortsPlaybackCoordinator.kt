/*
 * Drives one ExoPlayer and a DefaultPreloadManager for a feed of short cards. activate resolves a
 * card through the repository on the IO dispatcher, registers its MediaItem with the preload
 * manager under the card's index, and plays the preloaded source from a resume position. preload
 * resolves only the cards directly next to the current index, and the status control then loads 12
 * seconds of each of them. Progress is written to the local map, the session store and the
 * repository when a new card is activated, when the host pauses, and on release. A generation
 * counter drops resolve results from activations that a later call has replaced.
 */
package com.jp.runtime.shorts

import android.content.Context
import androidx.annotation.OptIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(UnstableApi::class)
internal class ShortsPlaybackCoordinator(
    context: Context,
    private val repository: ShortsRepository,
) : Player.Listener {
    private val appContext = context.applicationContext
    private val session = ShortsSessionStore(appContext)

    // Only the cards next to the current one are preloaded.
    private val targetPreloadStatus = TargetPreloadStatusControl<Int, DefaultPreloadManager.PreloadStatus> { rankingData ->
        if (abs(rankingData - currentIndex) == 1) {
            DefaultPreloadManager.PreloadStatus.specifiedRangeLoaded(
                preloadStartPositionsMs[rankingData] ?: 0L,
                12_000L,
            )
        } else {
            null
        }
    }
    private val preloadBuilder = DefaultPreloadManager.Builder(appContext, targetPreloadStatus)
    /**
     * Keyed by ranking index and filled by register with each card's resume position.
     */
    private val preloadStartPositionsMs = mutableMapOf<Int, Long>()
    private val mediaItems = mutableMapOf<Long, MediaItem>()
    private val playbacks = mutableMapOf<Long, ShortPlayback>()
    /**
     * Keyed by card id. These entries win over the session store only while the episode key still
     * matches.
     */
    private val localPositions = mutableMapOf<Long, PlaybackPosition>()

    // The player shares its components with the preload manager.
    val player: ExoPlayer = preloadBuilder.buildExoPlayer().apply {
        repeatMode = Player.REPEAT_MODE_ONE
        setAudioAttributes(AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
        setHandleAudioBecomingNoisy(true)
        addListener(this@ShortsPlaybackCoordinator)
    }
    /**
     * Must stay below player: the builder builds the player before the preload manager.
     */
    private val preloadManager = preloadBuilder.build()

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
    /**
     * Raised by each activation that goes past the fast path, and by release. A resolve result is
     * applied only while its captured generation still equals this value.
     */
    private var activationGeneration = 0L
    private var lifecycleActive = false
    private var released = false

    init {
        applyVolume()
    }

    suspend fun activate(
        card: ShortCard,
        index: Int,
        force: Boolean = false,
    ) {
        if (released) return
        // Fast path for the card that is already playing: only the current index and the preload
        // ranking are updated, and playback resumes if the host is active.
        if (!force && activeWorkId == card.id && playback != null && !failed) {
            currentIndex = index
            preloadManager.setCurrentPlayingIndex(index)
            preloadManager.invalidate()
            if (lifecycleActive) player.playWhenReady = true
            return
        }

        // Saves the outgoing card before currentCard and activeWorkId are replaced.
        saveCurrentProgress()
        player.playWhenReady = false
        // If activate(A) suspends holding generation 3 and activate(B) then sets 4, A's result is
        // discarded at the check below.
        val generation = activationGeneration + 1L
        activationGeneration = generation
        // Drops the cached playback and media item so the card is resolved again from scratch.
        if (force) invalidate(card.id)

        val cached = playbacks[card.id]
        currentCard = card
        currentIndex = index
        activeWorkId = card.id
        playback = cached
        // A cached card shows its content at once. Otherwise the UI stays loading until resolve
        // returns.
        loading = cached == null
        failed = false
        session.selectWork(card.id, muted)
        preloadManager.setCurrentPlayingIndex(index)
        preloadManager.invalidate()

        val resolved = cached ?: try {
            withContext(Dispatchers.IO) { repository.resolve(card) }
        } catch (caught: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being shown
            // as a failed card.
            throw caught
        } catch (_: Exception) {
            // Only the activation that is still current may flag failure.
            if (activeWorkId == card.id && generation == activationGeneration) {
                loading = false
                failed = true
            }
            return
        }

        // Released, activeWorkId or the generation may have changed while resolve was suspended.
        if (released || activeWorkId != card.id || generation != activationGeneration) return
        val mediaItem = register(card.id, index, resolved)
        val source = preloadManager.getMediaSource(mediaItem) ?: error("short_preload_source_unavailable")
        val startPositionMs = resumePositionMs(card.id, resolved)
        playback = resolved
        loading = false
        failed = false

        // Replaces the playlist with the preloaded source at the resume position.
        player.setMediaSource(source, startPositionMs)
        player.prepare()
        if (lifecycleActive) player.playWhenReady = true
        // Records the start position in the session store right away, before any later progress
        // save.
        session.save(card.id, resolved.episodeKey, startPositionMs, muted)
        preloadManager.setCurrentPlayingIndex(index)
        preloadManager.invalidate()
    }

    suspend fun preload(
        card: ShortCard,
        index: Int,
    ) {
        // Only direct neighbours are resolved. The same check is repeated after resolving because
        // currentIndex may have moved during the suspension.
        if (released || abs(index - currentIndex) != 1) return
        if (card.id in playbacks) return
        val resolved = try {
            withContext(Dispatchers.IO) { repository.resolve(card) }
        } catch (caught: CancellationException) {
            throw caught
        } catch (_: Exception) {
            return
        }
        if (released || abs(index - currentIndex) != 1) return
        register(card.id, index, resolved)
        // Re-ranks so the newly added item gets its target preload status.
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
        // Playback resumes only when a card has loaded and has not failed.
        if (playback != null && !failed) player.playWhenReady = true
    }

    fun onPause() {
        // Skips a second pause, which would otherwise save progress twice.
        if (!lifecycleActive) return
        lifecycleActive = false
        saveCurrentProgress()
        player.playWhenReady = false
    }

    fun toggleMuted() {
        muted = !muted
        applyVolume()
        session.updateMuted(muted)
    }

    /**
     * The hint takes precedence; otherwise the last work selected in the session is used.
     */
    fun preferredWorkId(workIdHint: Long?): Long? = workIdHint ?: session.workId

    fun release() {
        if (released) return
        saveCurrentProgress()
        released = true
        // The raised generation makes any pending activate return before it touches the released
        // player.
        activationGeneration += 1L
        player.removeListener(this)
        player.release()
        preloadManager.release()
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors are flagged only while a playback is shown.
        if (!released && playback != null) {
            loading = false
            failed = true
        }
    }

    private fun applyVolume() {
        player.volume = if (muted) 0f else 1f
    }

    private fun register(
        cardId: Long,
        index: Int,
        playback: ShortPlayback,
    ): MediaItem {
        playbacks[cardId] = playback
        // Start position used by the status control when this index is a neighbour.
        preloadStartPositionsMs[index] = resumePositionMs(cardId, playback)
        val existing = mediaItems[cardId]
        // The existing item is reused when its URI still matches the URL. Otherwise the stale item
        // is removed from the preload manager.
        if (existing != null && existing.localConfiguration?.uri?.toString() == playback.mediaUrl) return existing
        // Removes the stale item from the preload manager.
        existing?.let(preloadManager::remove)

        val mediaItem = MediaItem.Builder()
            .setMediaId("short:$cardId:${playback.episodeKey}")
            .setUri(playback.mediaUrl)
            .build()
        mediaItems[cardId] = mediaItem
        // Adds the item to the preload manager under the given ranking index.
        preloadManager.add(mediaItem, index)
        return mediaItem
    }

    private fun saveCurrentProgress() {
        val card = currentCard ?: return
        val activePlayback = playback ?: return
        if (activeWorkId != card.id) return
        // Both values are clamped because the player can report negative values, for example
        // C.TIME_UNSET for an unknown duration.
        val currentPositionMs = player.currentPosition.coerceAtLeast(0L)
        val durationMs = player.duration.coerceAtLeast(0L)
        localPositions[card.id] =
            com.jp.runtime.shorts.PlaybackPosition(
                episodeKey = activePlayback.episodeKey,
                positionMs = currentPositionMs,
            )
        session.save(card.id, activePlayback.episodeKey, currentPositionMs, muted)
        // Positions of 10,000 ms or more count as meaningfully watched. The repository receives
        // whole seconds, so 12,345 ms is sent as 12.
        if (currentPositionMs >= 10_000L) repository.markMeaningfullyWatched(card.id)
        repository.saveProgress(
            playback = activePlayback,
            workId = card.id,
            position = currentPositionMs / 1_000L,
            duration = durationMs / 1_000L,
        )
    }

    /**
     * Uses the local position when the episode key matches; otherwise falls back to the session
     * store.
     */
    private fun resumePositionMs(
        cardId: Long,
        playback: ShortPlayback,
    ): Long =
        localPositions[cardId]
            ?.takeIf { it.episodeKey == playback.episodeKey }
            ?.positionMs
            ?: session.resumePositionMs(cardId, playback)

    /**
     * Clears the card from the repository, the playback cache and the preload manager, so the next
     * resolve starts fresh.
     */
    private fun invalidate(cardId: Long) {
        repository.invalidate(cardId)
        playbacks.remove(cardId)
        mediaItems.remove(cardId)?.let(preloadManager::remove)
    }
}
