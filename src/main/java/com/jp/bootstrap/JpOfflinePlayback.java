/*
 * Plays media that has already been downloaded, straight from the offline download cache, through
 * one player shared by the whole process and kept in static volatile fields. play checks that the
 * content id has an index entry in state 3. It then builds a cache-only player on the main looper,
 * either inline or by posting the work and waiting up to three seconds. The player and content id
 * are published only after setup finishes. The query methods read the current player from any
 * thread and fall back to neutral values when there is none. Pause, resume, seek and speed
 * commands are routed to the main looper and do nothing without a player. Both release and every
 * new start tear down the previous player before the shared fields are cleared.
 */
package com.jp.bootstrap;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.jp.bootstrap.internal.AnalyticsEventInvoker;
import com.jp.bootstrap.internal.Assertions;
import com.jp.bootstrap.internal.CacheDataSourceFactory;
import com.jp.bootstrap.internal.ClippingConfigurationBuilder;
import com.jp.bootstrap.internal.ClippingProperties;
import com.jp.bootstrap.internal.Constants;
import com.jp.bootstrap.internal.DiagnosticLogger;
import com.jp.bootstrap.internal.DownloadContext;
import com.jp.bootstrap.internal.DownloadEntry;
import com.jp.bootstrap.internal.DownloadManagerHolder;
import com.jp.bootstrap.internal.DownloadRequest;
import com.jp.bootstrap.internal.DrmConfigurationBuilder;
import com.jp.bootstrap.internal.EmptyListIterator;
import com.jp.bootstrap.internal.EmptyTimelineException;
import com.jp.bootstrap.internal.EventDispatcher;
import com.jp.bootstrap.internal.EventTime;
import com.jp.bootstrap.internal.ExecutionMode;
import com.jp.bootstrap.internal.ExoPlayerImpl;
import com.jp.bootstrap.internal.ExtractorsFactory;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.Flag;
import kotlin.ranges.RangesKt;
import com.jp.bootstrap.internal.IdRunnable;
import com.jp.bootstrap.internal.ImmutableList;
import com.jp.bootstrap.internal.ListenerEntry;
import com.jp.bootstrap.internal.ListenerHolder;
import com.jp.bootstrap.internal.ListenerSet;
import com.jp.bootstrap.internal.ListenerToken;
import com.jp.bootstrap.internal.Listeners;
import com.jp.bootstrap.internal.LiveConfiguration;
import com.jp.bootstrap.internal.LiveConfigurationBuilder;
import com.jp.bootstrap.internal.LocalConfiguration;
import com.jp.bootstrap.internal.Logger;
import com.jp.bootstrap.internal.MediaItem;
import com.jp.bootstrap.internal.MediaMetadata;
import com.jp.bootstrap.internal.MediaPeriodHolder;
import com.jp.bootstrap.internal.MediaPeriodInfo;
import com.jp.bootstrap.internal.MediaSourceFactory;
import com.jp.bootstrap.internal.MessageQueue;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.OfflineRequests;
import com.jp.bootstrap.internal.PlaybackInfo;
import com.jp.bootstrap.internal.PlaybackInfoUpdate;
import com.jp.bootstrap.internal.PlaybackInfoUpdateTask;
import com.jp.bootstrap.internal.PlaybackParameters;
import com.jp.bootstrap.internal.PlaybackService;
import com.jp.bootstrap.internal.PlaybackStateListener;
import com.jp.bootstrap.internal.Player;
import com.jp.bootstrap.internal.PlayerAction;
import com.jp.bootstrap.internal.PlayerBuilder;
import com.jp.bootstrap.internal.PlayerInternalHandler;
import com.jp.bootstrap.internal.PlayerTask;
import com.jp.bootstrap.internal.PlaylistTimeline;
import com.jp.bootstrap.internal.RegularImmutableList;
import com.jp.bootstrap.internal.ReleaseGuard;
import com.jp.bootstrap.internal.ReleaseWaiter;
import com.jp.bootstrap.internal.RequestMetadata;
import com.jp.bootstrap.internal.ResultHolder;
import com.jp.bootstrap.internal.ResultUtils;
import com.jp.bootstrap.internal.SeekMessage;
import com.jp.bootstrap.internal.SharedConstants;
import com.jp.bootstrap.internal.ShuffleOrder;
import com.jp.bootstrap.internal.SourceHolder;
import com.jp.bootstrap.internal.SourceUpdateMessage;
import com.jp.bootstrap.internal.StringUtil;
import com.jp.bootstrap.internal.SurfaceCallbackHelper;
import com.jp.bootstrap.internal.Timeline;
import com.jp.bootstrap.internal.Unit;
import com.jp.bootstrap.internal.Util;
import com.jp.bootstrap.internal.ValueSupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Singleton holder: all state lives in static fields, so every caller in the process shares one
 * player and one active content id.
 */
public final class JpOfflinePlayback {
    public static final int $stable = 0;
    public static final JpOfflinePlayback INSTANCE = new JpOfflinePlayback();
    private static final String TAG = "JpOfflinePlayback";
    /**
     * Bound to the main looper; player creation, commands and release are posted here when the
     * caller is on another thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written only by startPlaybackInternal after setup completes and cleared by releaseInternal;
     * volatile so that getters called from other threads see the latest reference.
     */
    private static volatile Player player;
    /**
     * Set together with player and cleared with it, so it is non-null only while a started player
     * is held.
     */
    private static volatile String activeContentId;
    /**
     * Public and writable from outside; within this class it is only read by videoAspectRatio and
     * reset to 0 by releaseInternal.
     */
    public static volatile float activeVideoAspectRatio;
    private static final long MIN_COMPLETE_HLS_BYTES = 1048576L;

    private JpOfflinePlayback() {
    }

    /**
     * Trims the id, and a blank id gives false. Otherwise it is true only when the download index
     * holds an entry for the id whose state equals 3. Any throwable while getting the download
     * context or reading the index is logged with the shortened id and turned into false, so
     * callers never see an exception from this check.
     */
    public static final boolean isCompleted(Context context, String str) {
        String string = StringUtil.trim(str).toString();
        if (string.length() == 0) {
            return false;
        }
        Object obj;
        try {
            DownloadManagerHolder downloadManagerHolder = DownloadManagerHolder.INSTANCE;
            Context applicationContext = context.getApplicationContext();
            DownloadContext downloadContext = downloadManagerHolder.get(applicationContext);
            DownloadEntry downloadEntry = downloadContext.store.index.getEntry(string);
            // Boxed so that the one obj variable can carry either a Boolean result or a Failure,
            // which the lines below unwrap.
            obj = Boolean.valueOf(downloadEntry != null && downloadEntry.state == 3);
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        Throwable th2 = ResultUtils.exceptionOrNull(obj);
        if (th2 != null) {
            Log.w("JpOfflinePlayback", "offline index unavailable for " + INSTANCE.diagnosticId(string), th2);
        }
        // A Failure is replaced by false; after this the cast below cannot fail.
        Boolean bool = Boolean.FALSE;
        if (obj instanceof Failure) {
            obj = bool;
        }
        return ((Boolean) obj).booleanValue();
    }

    /**
     * Keeps at most the last 16 characters of the id for log lines. For example, "abc" (length 3)
     * gives substring(0) = "abc", while a 20-character id gives substring(4), its last 16
     * characters.
     */
    private final String diagnosticId(String str) {
        int length = str.length();
        // The ternary is min(16, length), so the start index is never negative.
        return str.substring(length - (16 > length ? length : 16));
    }

    /**
     * Returns true only when a player was actually started. The preconditions are checked in
     * order: non-blank trimmed id, valid surface, obtainable download context, and an index entry
     * in state 3. Each failure is logged or simply returns false, and none throws. j is the
     * requested start position in milliseconds; negative values are clamped to 0 later.
     */
    public static final boolean play(Context context, Surface surface, String str, long j) {
        String string = StringUtil.trim(str).toString();
        if (string.length() == 0 || !surface.isValid()) {
            return false;
        }
        Context applicationContext = context.getApplicationContext();
        Object obj;
        try {
            DownloadManagerHolder downloadManagerHolder = DownloadManagerHolder.INSTANCE;
            obj = downloadManagerHolder.get(applicationContext);
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        Throwable th2 = ResultUtils.exceptionOrNull(obj);
        if (th2 != null) {
            Log.e("JpOfflinePlayback", "offline cache unavailable for " + INSTANCE.diagnosticId(string), th2);
        }
        if (obj instanceof Failure) {
            // A failed lookup of the download context is treated the same as no context and ends
            // in false below.
            obj = null;
        }
        DownloadContext downloadContext = (DownloadContext) obj;
        if (downloadContext == null) {
            return false;
        }
        Object obj2;
        try {
            obj2 = downloadContext.store.index.getEntry(string);
        } catch (Throwable th3) {
            obj2 = new Failure(th3);
        }
        Throwable th4 = ResultUtils.exceptionOrNull(obj2);
        if (th4 != null) {
            Log.w("JpOfflinePlayback", "offline index read failed for " + INSTANCE.diagnosticId(string), th4);
        }
        if (obj2 instanceof Failure) {
            obj2 = null;
        }
        DownloadEntry downloadEntry = (DownloadEntry) obj2;
        if (downloadEntry == null || downloadEntry.state != 3) {
            return false;
        }
        // The same task is either run inline or posted, so both paths share one setup routine and
        // one argument set.
        PlayerTask task = () -> startPlaybackInternal(downloadContext, downloadEntry, string, applicationContext, surface, j);
        // Already on the main looper: run synchronously, since posting and then waiting here would
        // block the very thread that must run the task.
        if (ObjectUtils.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            try {
                obj = task.invoke();
            } catch (Throwable th5) {
                obj = new Failure(th5);
            }
            Throwable th6 = ResultUtils.exceptionOrNull(obj);
            if (th6 != null) {
                Log.e("JpOfflinePlayback", "offline player start failed for " + INSTANCE.diagnosticId(string), th6);
            }
            Boolean bool = Boolean.FALSE;
            if (obj instanceof Failure) {
                obj = bool;
            }
            return ((Boolean) obj).booleanValue();
        }
        // The player must be created on the main looper; wait up to three seconds for the result
        ResultHolder resultHolder = new ResultHolder();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // One-element array used both as the lock and as a mutable flag that the posted lambda can
        // read.
        final boolean[] cancelled = new boolean[1];
        mainHandler.post(() -> {
            // Holding the lock while checking the flag and running the task means that once play
            // sets cancelled, a task that has not started will skip. A task already running holds
            // the lock, so play blocks until it finishes and its result is stored.
            synchronized (cancelled) {
                if (cancelled[0]) {
                    return;
                }
                runPlaybackAndSignal(resultHolder, task, countDownLatch, string);
            }
        });
        try {
            // If the wait times out or is interrupted, a posted task that has not started yet is
            // cancelled, one already running is waited for, and resultHolder's value is returned.
            countDownLatch.await(3L, TimeUnit.SECONDS);
        } catch (InterruptedException th7) {
            // Re-asserts the interrupt status swallowed by catching the exception, then falls
            // through to cancel and return.
            Thread.currentThread().interrupt();
        }
        synchronized (cancelled) {
            cancelled[0] = true;
        }
        // Read after taking the lock, so a task that completed under the lock has already written
        // its result here.
        return resultHolder.value;
    }

    /**
     * Runs the setup task, maps any throwable to false after logging it, and stores the result.
     * The latch is counted down only after the value is written, so a thread released by await
     * sees the final value.
     */
    private static final void runPlaybackAndSignal(ResultHolder resultHolder, PlayerTask playerTask, CountDownLatch countDownLatch, String str) {
        Object obj;
        try {
            obj = playerTask.invoke();
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        Throwable th2 = ResultUtils.exceptionOrNull(obj);
        if (th2 != null) {
            Log.e("JpOfflinePlayback", "offline player start failed for " + INSTANCE.diagnosticId(str), th2);
        }
        Boolean bool = Boolean.FALSE;
        if (obj instanceof Failure) {
            obj = bool;
        }
        resultHolder.value = ((Boolean) obj).booleanValue();
        countDownLatch.countDown();
    }

    /**
     * Must run on the main looper. It first releases any existing player, so at most one player
     * exists, and that release happens even if this method later returns false. It then builds a
     * read-only cache source, derives the playback request from the cache contents, builds the
     * player, installs a single media item at the requested position, starts playback when ready
     * and prepares if idle. It returns false only on the repair path; other errors propagate to
     * the caller, which logs them and reports false.
     */
    private static final boolean startPlaybackInternal(DownloadContext downloadContext, DownloadEntry downloadEntry, String str, Context context, Surface surface, long j) {
        INSTANCE.releaseInternal();
        // Read-only cache source, no upstream writes
        CacheDataSourceFactory cacheDataSourceFactory = new CacheDataSourceFactory();
        // No write sink plus cacheIsReadOnly means playback can only read existing cache data and
        // never adds to or alters the downloaded content.
        cacheDataSourceFactory.cache = downloadContext.cache;
        cacheDataSourceFactory.cacheWriteDataSinkFactory = null;
        cacheDataSourceFactory.cacheIsReadOnly = true;
        cacheDataSourceFactory.flags = 1;
        // The request used for playback is rebuilt from what the cache actually holds, so its
        // mimeType can differ from the one the download was stored with.
        DownloadRequest playbackRequest = OfflineRequests.applyUpdate(downloadEntry.request,
                OfflineRequests.toUpdate(OfflineRequests.inspectCache(cacheDataSourceFactory, downloadEntry.request)));
        // Small downloads that turn out to be HLS but were stored under another MIME type are re-queued instead of played
        if (ObjectUtils.areEqual(playbackRequest.mimeType, "application/x-mpegURL") && !ObjectUtils.areEqual(downloadEntry.request.mimeType, "application/x-mpegURL") && downloadEntry.stats.bytes < 1048576) {
            downloadContext.store.addDownload(playbackRequest, 0);
            Log.i("JpOfflinePlayback", "queued legacy HLS repair for " + INSTANCE.diagnosticId(str));
            return false;
        }
        PlayerBuilder playerBuilder = new PlayerBuilder(context);
        MediaSourceFactory mediaSourceFactory = new MediaSourceFactory(cacheDataSourceFactory, new ExtractorsFactory());
        // The builder is single-use: state is checked before the supplier is replaced and again
        // before buildCalled is set, so a reused builder fails here.
        Assertions.checkState(!playerBuilder.buildCalled);
        playerBuilder.mediaSourceFactorySupplier = new ValueSupplier(1, mediaSourceFactory);
        Assertions.checkState(!playerBuilder.buildCalled);
        playerBuilder.buildCalled = true;
        ExoPlayerImpl exo = new ExoPlayerImpl(playerBuilder);
        exo.verifyThread();

        exo.setVideoSurface(surface);
        // The size passed is -1,-1 when a surface is attached and 0,0 otherwise; releaseInternal
        // uses 0,0 when it detaches the surface.
        int i = 0;
        if (surface != null) {
            i = -1;
        }
        exo.setVideoSurfaceSize(i, i);

        ClippingConfigurationBuilder clippingBuilder = new ClippingConfigurationBuilder();
        new DrmConfigurationBuilder();
        List list = Collections.EMPTY_LIST;
        EmptyListIterator emptyIterator = ImmutableList.EMPTY_ITERATOR;
        RegularImmutableList subtitleConfigurations = RegularImmutableList.EMPTY;
        LiveConfigurationBuilder liveBuilder = new LiveConfigurationBuilder();
        RequestMetadata requestMetadata = RequestMetadata.EMPTY;

        // 创建 MediaItem
        String id = playbackRequest.id;
        // Forces a NullPointerException here if the request has no id, before any MediaItem is
        // built.
        id.getClass();

        Uri uri = playbackRequest.uri;
        String cacheKey = playbackRequest.cacheKey;
        String mimeType = playbackRequest.mimeType;
        List streamKeys = playbackRequest.streamKeys;
        // Non-empty stream keys are copied into an unmodifiable list; a null or empty list becomes
        // the shared empty list, so the configuration never holds null.
        List immutableStreamKeys = ((streamKeys != null && !streamKeys.isEmpty())
            ? Collections.unmodifiableList(new ArrayList(streamKeys))
            : list);

        LocalConfiguration localConfiguration = null;
        // Without a uri the item gets no local configuration at all.
        if (uri != null) {
            localConfiguration = new LocalConfiguration(uri, mimeType, null, immutableStreamKeys, cacheKey, subtitleConfigurations, -9223372036854775807L);
        }

        MediaItem mediaItem = new MediaItem(
            id,
            new ClippingProperties(clippingBuilder),
            localConfiguration,
            new LiveConfiguration(liveBuilder),
            MediaMetadata.EMPTY,
            requestMetadata
        );
        long requestedPositionMs = j;

        // Negative positions clamp to the start: a request of -500 becomes 0, while 12000 is kept
        // as it is.
        long positionMs = requestedPositionMs >= 0 ? requestedPositionMs : 0;
        int mediaItemIndex = 0;

        RegularImmutableList mediaItems = ImmutableList.of(mediaItem);
        exo.verifyThread();

        ArrayList mediaSourceHolders = new ArrayList();
        // The playlist has exactly one item, so exactly one source holder is created.
        for (int i3 = 0; i3 < mediaItems.size; i3++) {
            MediaItem mediaItem2 = (MediaItem) mediaItems.get(i3);
            mediaSourceHolders.add(exo.mediaSourceFactory.create(mediaItem2));
        }

        exo.verifyThread();
        exo.updateState(exo.playbackInfo);
        exo.getCurrentPosition();
        // Counted before the source update message is sent at 351, matching the player's
        // pending-operation bookkeeping.
        exo.pendingOperations++;

        // The player's queue is emptied and refilled so that each MediaPeriodInfo sits at the same
        // index as its holder in mediaSourceList.
        ArrayList arrayList = exo.queue;
        // 清空 arrayList
        arrayList.clear();
        ArrayList mediaSourceList = new ArrayList();
        for (int i5 = 0; i5 < mediaSourceHolders.size(); i5++) {
            MediaPeriodHolder mediaPeriodHolder = new MediaPeriodHolder((SourceHolder) mediaSourceHolders.get(i5), exo.useLazyPreparation);
            mediaSourceList.add(mediaPeriodHolder);
            arrayList.add(i5, new MediaPeriodInfo(mediaPeriodHolder.uid, mediaPeriodHolder.mediaSource));
        }
        ShuffleOrder shuffleOrder = exo.shuffleOrder;
        int size = mediaSourceList.size();
        shuffleOrder.getClass();
        // A new shuffle order is sized to the new playlist and seeded from the previous order's
        // random source.
        exo.shuffleOrder = new ShuffleOrder(new Random(shuffleOrder.random.nextLong())).shuffled(size);

        PlaylistTimeline timeline = new PlaylistTimeline(arrayList, exo.shuffleOrder);

        int i7 = timeline.windowCount;
        // Guards against a timeline that claims content but reports no windows; the index 0 used
        // below would be invalid there.
        if (!timeline.isEmpty() && i7 <= 0) {
            throw new EmptyTimelineException();
        }
        PlaybackInfo playbackInfoBuildPlaybackInfo = exo.buildPlaybackInfo(exo.playbackInfo, timeline, exo.getSeekPosition(timeline, mediaItemIndex, positionMs));
        // An idle player (state 1) stays 1 and is prepared at 364. Otherwise the state becomes 4
        // when the timeline is empty or has no windows, and 2 when there is content to buffer.
        PlaybackInfo playbackInfoWithPlaybackState = ExoPlayerImpl.withPlaybackState(playbackInfoBuildPlaybackInfo, playbackInfoBuildPlaybackInfo.playbackState == 1 ? 1 : timeline.isEmpty() || i7 <= 0 ? 4 : 2);

        PlayerInternalHandler internal = exo.internal;
        long jO = Util.msToUs(positionMs);

        ShuffleOrder shuffleOrder2 = exo.shuffleOrder;
        // The internal handler receives the holders, the shuffle order, the start index and the
        // position converted from milliseconds.
        internal.handler.obtainMessage(17, new SourceUpdateMessage(mediaSourceList, shuffleOrder2, mediaItemIndex, jO)).sendToTarget();

        // A reset is signalled only when the period uid changes and the previous timeline was not
        // empty; the first item on a fresh player does not count as a change.
        boolean needsReset = !exo.playbackInfo.periodId.periodUid.equals(playbackInfoWithPlaybackState.periodId.periodUid) && !exo.playbackInfo.timeline.isEmpty();
        exo.notifyPlaybackInfo(playbackInfoWithPlaybackState, 0, needsReset, 4, exo.getPositionUs(playbackInfoWithPlaybackState), -1);

        exo.verifyThread();
        // playWhenReady is set before preparing, so playback begins as soon as the player becomes
        // ready.
        exo.updatePlayWhenReady(1, true);
        PlaybackStateListener stateListener = new PlaybackStateListener();
        exo.listeners.add(stateListener);

        // Prepare when idle
        exo.verifyThread();
        PlaybackInfo playbackInfo2 = exo.playbackInfo;
        // Prepares only from the idle state. It clears any stored error and moves to 4 for an
        // empty timeline or 2 otherwise, counting a pending operation before the message is sent.
        if (playbackInfo2.playbackState == 1) {
            PlaybackInfo playbackInfo3 = playbackInfo2.copyWithPlaybackError(null);
            PlaybackInfo playbackInfo4 = ExoPlayerImpl.withPlaybackState(playbackInfo3, playbackInfo3.timeline.isEmpty() ? 4 : 2);  // 更新播放状态
            exo.pendingOperations++;
            exo.internal.handler.obtainMessage(29).sendToTarget();
            exo.notifyPlaybackInfo(playbackInfo4, 1, false, 5, -9223372036854775807L, -1);
        }

        // Published last, so getters and posted commands never see a partly configured player.
        player = exo;
        activeContentId = str;
        return true;
    }

    /**
     * The speed is clamped to the same 0.5 to 3.0 range that setPlaybackSpeed enforces, so a
     * stored 4.0 reads as 3.0. The result is 1.0 with no player or no parameters.
     */
    public static final float playbackSpeed() {
        Player player2 = player;
        if (player2 != null) {
            ((ExoPlayerImpl) player2).verifyThread();
            PlaybackParameters playbackParameters = ((ExoPlayerImpl) player2).playbackInfo.playbackParameters;
            if (playbackParameters != null) {
                return RangesKt.coerceIn(playbackParameters.speed, 0.5F, 3.0F);
            }
        }
        return 1.0F;
    }

    public static final float videoAspectRatio() {
        return activeVideoAspectRatio;
    }

    /**
     * A negative duration from the player, and the no-player case, both return 0, so callers
     * always get a non-negative value.
     */
    public static final long durationMs() {
        Player player2 = player;
        if (player2 != null) {
            long duration = ((ExoPlayerImpl) player2).getDuration();
            if (duration >= 0) {
                return duration;
            }
        }
        return 0L;
    }

    /**
     * Same clamping as durationMs: a negative position or a missing player gives 0.
     */
    public static final long positionMs() {
        Player player2 = player;
        if (player2 != null) {
            long currentPosition = ((ExoPlayerImpl) player2).getCurrentPosition();
            if (currentPosition >= 0) {
                return currentPosition;
            }
        }
        return 0L;
    }

    public static final boolean isPlaying() {
        Player player2 = player;
        return player2 != null && ((ExoPlayerImpl) player2).isPlaying();
    }

    public static final String activeContentId() {
        return activeContentId;
    }

    /**
     * Routed through runPlayerCommand, so it is a no-op when no player exists at the moment the
     * command runs.
     */
    public static final void pause() {
        INSTANCE.runPlayerCommand(target -> applyPause((Player) target));
    }

    /**
     * Clears playWhenReady without releasing anything, so resume can continue from the same
     * position.
     */
    private static final Unit applyPause(Player player2) {
        ((ExoPlayerImpl) player2).verifyThread();
        ((ExoPlayerImpl) player2).updatePlayWhenReady(1, false);
        return Unit.INSTANCE;
    }

    public static final void resume() {
        INSTANCE.runPlayerCommand(target -> applyResume((Player) target));
    }

    private static final Unit applyResume(Player player2) {
        ((ExoPlayerImpl) player2).verifyThread();
        ((ExoPlayerImpl) player2).updatePlayWhenReady(1, true);
        return Unit.INSTANCE;
    }

    /**
     * The raw position is captured; clamping happens in applySeek on the main looper.
     */
    public static final void seekTo(long j) {
        INSTANCE.runPlayerCommand(target -> applySeek(j, (Player) target));
    }

    /**
     * Clamps negative targets to 0 and seeks within the current media item. Nothing happens when
     * the current index is -1, or when a non-empty timeline has fewer windows than that index. The
     * first seek while isSeeking is false sends an analytics event. The state is masked while the
     * seek message is in flight.
     */
    private static final Unit applySeek(long j, Player player2) {
        if (j < 0L) {
            j = 0L;
        }
        ExoPlayerImpl exo = (ExoPlayerImpl) player2;
        int mediaItemIndex = exo.getCurrentMediaItemIndex();
        exo.verifyThread();
        if (mediaItemIndex != -1) {
            Assertions.checkArgument(mediaItemIndex >= 0);
            Timeline timeline = exo.playbackInfo.timeline;
            if (timeline.isEmpty() || mediaItemIndex < timeline.getWindowCount()) {
                PlaybackService analyticsCollector = exo.analyticsCollector;
                if (!analyticsCollector.isSeeking) {
                    EventTime eventTime = analyticsCollector.currentEventTime();
                    analyticsCollector.isSeeking = true;
                    analyticsCollector.sendEvent(eventTime, -1, new AnalyticsEventInvoker(29));
                }
                exo.pendingOperations++;
                // While an ad is playing the seek is dropped, but an acknowledgement is still
                // posted so that the increment just above is matched.
                if (exo.isPlayingAd()) {
                    Logger.warn("ExoPlayerImpl", "seekTo ignored because an ad is playing");
                    PlaybackInfoUpdate playbackInfoUpdate = new PlaybackInfoUpdate(exo.playbackInfo);
                    playbackInfoUpdate.incrementPendingOperationAcks(1);
                    ExoPlayerImpl updatedPlayer = exo.playbackInfoUpdateListener.player;
                    updatedPlayer.applicationHandler.post(new PlaybackInfoUpdateTask(updatedPlayer, playbackInfoUpdate, 11));
                } else {
                    PlaybackInfo currentInfo = exo.playbackInfo;
                    int playbackState = currentInfo.playbackState;
                    // && binds tighter than ||, so this reads state == 3 || (state == 4 &&
                    // !timeline.isEmpty()). For example, a seek from state 3 is shown as state 2
                    // until the internal handler reports back, and so is a seek from state 4 on a
                    // non-empty timeline.
                    PlaybackInfo maskedInfo = playbackState == 3 || playbackState == 4 && !timeline.isEmpty() ? exo.playbackInfo.copyWithPlaybackState(2) : currentInfo;
                    int oldMediaItemIndex = exo.getCurrentMediaItemIndex();
                    PlaybackInfo seekInfo = exo.buildPlaybackInfo(maskedInfo, timeline, exo.getSeekPosition(timeline, mediaItemIndex, j));
                    PlayerInternalHandler internal = exo.internal;
                    long positionUs = Util.msToUs(j);
                    internal.handler.obtainMessage(3, new SeekMessage(timeline, mediaItemIndex, positionUs)).sendToTarget();
                    exo.notifyPlaybackInfo(seekInfo, 0, true, 1, exo.getPositionUs(seekInfo), oldMediaItemIndex);
                }
            }
        }
        return Unit.INSTANCE;
    }

    public static final void setPlaybackSpeed(float f) {
        // Clamped before posting: 0.25 becomes 0.5 and 5.0 becomes 3.0.
        float f2 = RangesKt.coerceIn(f, 0.5F, 3.0F);
        INSTANCE.runPlayerCommand(target -> applyPlaybackSpeed(f2, (Player) target));
    }

    /**
     * Keeps the current pitch and changes only the speed. When the new parameters equal the
     * current ones, nothing is counted, sent or notified.
     */
    private static final Unit applyPlaybackSpeed(float f, Player player2) {
        ((ExoPlayerImpl) player2).verifyThread();
        PlaybackParameters playbackParameters = ((ExoPlayerImpl) player2).playbackInfo.playbackParameters;
        PlaybackParameters playbackParameters2 = new PlaybackParameters(f, playbackParameters.pitch);
        ((ExoPlayerImpl) player2).verifyThread();
        if (!((ExoPlayerImpl) player2).playbackInfo.playbackParameters.equals(playbackParameters2)) {
            PlaybackInfo playbackInfoG = ((ExoPlayerImpl) player2).playbackInfo.copyWithPlaybackParameters(playbackParameters2);
            ((ExoPlayerImpl) player2).pendingOperations++;
            ((ExoPlayerImpl) player2).internal.handler.obtainMessage(4, playbackParameters2).sendToTarget();
            ((ExoPlayerImpl) player2).notifyPlaybackInfo(playbackInfoG, 0, false, 5, -9223372036854775807L, -1);
        }
        return Unit.INSTANCE;
    }

    /**
     * On the main looper the release runs inline. From any other thread it is posted and waited
     * for with no timeout, because the player must be torn down on the main looper before this
     * returns. Interrupts during the wait are remembered and re-asserted afterward. If the post is
     * rejected, the failure is logged and nothing is released.
     */
    public static final void release() {
        ExecutionMode result = ObjectUtils.areEqual(Looper.myLooper(), Looper.getMainLooper()) ? ExecutionMode.INLINE : ExecutionMode.POST_AND_WAIT;
        if (result == ExecutionMode.INLINE) {
            INSTANCE.releaseInternal();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        if (mainHandler.post(() -> releaseAndCountDown(latch))) {
            boolean z = false;
            while (true) {
                try {
                    latch.await();
                    break;
                } catch (InterruptedException e) {
                    z = true;
                }
            }
            if (z) {
                Thread.currentThread().interrupt();
            }
        } else {
            Log.e(TAG, "offline player release could not reach main looper");
        }
    }

    /**
     * countDown is in finally so that an exception in releaseInternal cannot leave release()
     * waiting forever.
     */
    private static final void releaseAndCountDown(CountDownLatch countDownLatch) {
        try {
            INSTANCE.releaseInternal();
        } finally {
            countDownLatch.countDown();
        }
    }

    private static final void runCommandTask(PlayerTask playerTask) {
        playerTask.invoke();
    }

    /**
     * On the main looper the command runs synchronously. Otherwise it is posted and the caller
     * returns at once, before the command takes effect. The player is read when the task runs, not
     * when it is posted, so a command posted just before a release finds null and does nothing.
     */
    private final void runPlayerCommand(PlayerAction playerAction) {
        PlayerTask playerCommand = () -> runOnPlayer(playerAction);
        if (ObjectUtils.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            playerCommand.invoke();
        } else {
            mainHandler.post(() -> runCommandTask(playerCommand));
        }
    }

    private static final Unit runOnPlayer(PlayerAction playerAction) {
        Player player2 = player;
        if (player2 != null) {
            playerAction.invoke(player2);
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs on the main looper. It detaches the surface first, then fully releases the player and
     * its listeners. The three static fields are reset even when no player exists, so a call with
     * no player only clears state.
     */
    private final void releaseInternal() {
        Player player2 = player;
        if (player2 != null) {
            ((ExoPlayerImpl) player2).verifyThread();
            ((ExoPlayerImpl) player2).setVideoSurface(null);
            ((ExoPlayerImpl) player2).setVideoSurfaceSize(0, 0);
        }
        Player player3 = player;
        if (player3 != null) {
            ExoPlayerImpl exoPlayerImpl = (ExoPlayerImpl) player3;
            StringBuilder sb = new StringBuilder("Release ");
            sb.append(Integer.toHexString(System.identityHashCode(exoPlayerImpl)));
            sb.append(" [AndroidXMedia3/1.10.1] [");
            sb.append(Util.DEVICE_DEBUG_INFO);
            sb.append("] [");
            HashSet hashSet = Constants.registeredModules;
            String registeredModules;
            // The module string is read under the class lock.
            synchronized (Constants.class) {
                registeredModules = Constants.registeredModulesString;
            }
            sb.append(registeredModules);
            sb.append("]");
            Logger.info("ExoPlayerImpl", sb.toString());
            exoPlayerImpl.verifyThread();
            exoPlayerImpl.playbackQueue.release();
            exoPlayerImpl.audioBecomingNoisy.setEnabled(false);
            exoPlayerImpl.wakeLock.setStayAwake(false);
            SurfaceCallbackHelper surfaceCallbackHelper = exoPlayerImpl.surfaceHelper;
            // The surface callback helper is released only on API level 34 and above.
            if (surfaceCallbackHelper != null && Build.VERSION.SDK_INT >= 34) {
                surfaceCallbackHelper.release();
            }
            ReleaseGuard releaseGuard = exoPlayerImpl.releaseGuard;
            // Pending callbacks are dropped before the listener identified by the token is
            // removed, so none of them run against a released player.
            releaseGuard.callbackHandler.handler.removeCallbacksAndMessages(null);
            ExoPlayerImpl exoPlayerImpl2 = releaseGuard.player;
            ListenerToken token = releaseGuard.listener;
            exoPlayerImpl2.verifyThread();
            ListenerSet listenerSet = exoPlayerImpl2.listeners;
            token.getClass();
            if (listenerSet.throwsWhenUsingWrongThread) {
                Assertions.checkState(Thread.currentThread() == listenerSet.thread);
            }
            CopyOnWriteArraySet copyOnWriteArraySet = listenerSet.listeners;
            Iterator it = copyOnWriteArraySet.iterator();
            while (it.hasNext()) {
                ListenerHolder listenerHolder = (ListenerHolder) it.next();
                // The matching listener is marked released, is sent its pending iteration-finished
                // event if it still needs one, and is then removed from the set.
                if (listenerHolder.listener.equals(token)) {
                    EventDispatcher eventDispatcher = listenerSet.iterationFinishedEvent;
                    listenerHolder.released = true;
                    if (eventDispatcher != null && listenerHolder.needsIterationFinishedEvent) {
                        listenerHolder.needsIterationFinishedEvent = false;
                        eventDispatcher.invoke(listenerHolder.listener, listenerHolder.flagsBuilder.build());
                    }
                    copyOnWriteArraySet.remove(listenerHolder);
                }
            }
            // Ask the playback thread to release and wait at most 500 ms
            PlayerInternalHandler playerInternalHandler = exoPlayerImpl.internal;
            boolean releasedInTime;
            // The release message is sent only if it has not been sent already and the playback
            // thread is still alive; otherwise the release counts as completed in time.
            if (!playerInternalHandler.released && playerInternalHandler.playbackLooper.getThread().isAlive()) {
                playerInternalHandler.released = true;
                ReleaseWaiter releaseWaiter = new ReleaseWaiter(playerInternalHandler.clock);
                playerInternalHandler.handler.obtainMessage(7, releaseWaiter).sendToTarget();
                // Blocks the main looper for at most 500 ms waiting for the playback thread.
                releasedInTime = releaseWaiter.block(500L);
            } else {
                releasedInTime = true;
            }
            // A timed-out release is reported to the listeners before they are released on the
            // next line.
            if (!releasedInTime) {
                exoPlayerImpl.listeners.sendEvent(10, new DiagnosticLogger(6));
            }
            exoPlayerImpl.listeners.release();
            exoPlayerImpl.applicationHandler.handler.removeCallbacksAndMessages(null);
            Listeners listeners = exoPlayerImpl.bandwidthListeners;
            PlaybackService playbackService = exoPlayerImpl.analyticsCollector;
            CopyOnWriteArrayList copyOnWriteArrayList = (CopyOnWriteArrayList) listeners.eventDispatcher.listeners;
            Iterator it2 = copyOnWriteArrayList.iterator();
            // Removes the analytics collector from the bandwidth listeners so it receives no
            // further callbacks.
            while (it2.hasNext()) {
                ListenerEntry listenerEntry = (ListenerEntry) it2.next();
                if (listenerEntry.listener == playbackService) {
                    listenerEntry.released = true;
                    copyOnWriteArrayList.remove(listenerEntry);
                }
            }
            PlaybackInfo playbackInfo = exoPlayerImpl.playbackInfo;
            // A player sleeping for offload first gets an estimated position, so the final
            // position below reflects the current one.
            if (playbackInfo.sleepingForOffload) {
                playbackInfo = playbackInfo.copyWithEstimatedPosition();
                exoPlayerImpl.playbackInfo = playbackInfo;
            }
            // The final state is 1. Loading resets to the playing period, the buffered position
            // collapses to the current position and the total buffered duration to 0.
            playbackInfo = ExoPlayerImpl.withPlaybackState(playbackInfo, 1);
            exoPlayerImpl.playbackInfo = playbackInfo;
            playbackInfo = playbackInfo.copyWithLoadingMediaPeriodId(playbackInfo.periodId);
            exoPlayerImpl.playbackInfo = playbackInfo;
            playbackInfo.bufferedPositionUs = playbackInfo.positionUs;
            exoPlayerImpl.playbackInfo.totalBufferedDurationUs = 0L;
            PlaybackService playbackService2 = exoPlayerImpl.analyticsCollector;
            MessageQueue messageQueue = playbackService2.handler;
            messageQueue.getClass();
            IdRunnable idRunnable = new IdRunnable(7, playbackService2);
            messageQueue.post(idRunnable);
            // The player's owned surface, if any, is released and cleared.
            Surface surface = exoPlayerImpl.ownedSurface;
            if (surface != null) {
                surface.release();
                exoPlayerImpl.ownedSurface = null;
            }
            Flag flag = SharedConstants.EMPTY;
            exoPlayerImpl.released = true;
        }
        // Cleared even when no player existed, so a failed start or a repeated release always
        // leaves the class empty.
        player = null;
        activeContentId = null;
        activeVideoAspectRatio = 0.0f;
    }
}
