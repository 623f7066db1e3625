/*
 * Exports finished downloads from the media cache into MP4 files and copies each result into the
 * device's video collection, one item at a time. enqueue trims and dedupes ids into a shared
 * Session and starts a worker on the single-thread executor when no session is running; enqueue
 * and status both report that Session as JSON. The worker takes ids under the shared lock and
 * exports each one on its own HandlerThread through an ExportTransformer that may only be touched
 * from that looper. It then publishes the cache file through the ContentResolver and deletes it.
 * Progress reaches the Session by polling the active job every half second, and a failure at any
 * stage counts against that id before the worker moves to the next.
 */
package com.jp.runtime.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.metrics.LogSessionId;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.jp.bootstrap.internal.ArrayFrozenList;
import com.jp.bootstrap.internal.AssetLoaderSource;
import com.jp.bootstrap.internal.BitmapDecoderSource;
import com.jp.bootstrap.internal.CacheSourceFactory;
import com.jp.bootstrap.internal.CachedMediaSourceFactory;
import com.jp.bootstrap.internal.CachingBitmapSource;
import com.jp.bootstrap.internal.Charsets;
import com.jp.bootstrap.internal.Checks;
import com.jp.bootstrap.internal.ClipSettings;
import com.jp.bootstrap.internal.ClipSettingsBuilder;
import com.jp.bootstrap.internal.CollectionBuilder;
import com.jp.bootstrap.internal.ConfigBuilder;
import com.jp.bootstrap.internal.DebugViewSource;
import com.jp.bootstrap.internal.DecoderSource;
import com.jp.bootstrap.internal.DefaultAssetLoaderSource;
import com.jp.bootstrap.internal.Defaults;
import com.jp.bootstrap.internal.DownloadEntry;
import com.jp.bootstrap.internal.DownloadRequest;
import com.jp.bootstrap.internal.EditedItem;
import com.jp.bootstrap.internal.EditedItemBuilder;
import com.jp.bootstrap.internal.EffectSet;
import com.jp.bootstrap.internal.EncoderSource;
import com.jp.bootstrap.internal.ExportJob;
import com.jp.bootstrap.internal.ExportMetrics;
import com.jp.bootstrap.internal.ExportPipeline;
import com.jp.bootstrap.internal.ExportRequest;
import com.jp.bootstrap.internal.ExportRequestBuilder;
import com.jp.bootstrap.internal.ExportResultListener;
import com.jp.bootstrap.internal.ExportTransformer;
import com.jp.bootstrap.internal.ExportTransformerBuilder;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.Failures;
import com.jp.bootstrap.internal.FileUtil;
import com.jp.bootstrap.internal.FloatClamp;
import com.jp.bootstrap.internal.FrameProcessorSource;
import com.jp.bootstrap.internal.FrozenList;
import com.jp.bootstrap.internal.FrozenSet;
import com.jp.bootstrap.internal.HashCombiner;
import com.jp.bootstrap.internal.IndexedCursor;
import com.jp.bootstrap.internal.ItemMetadata;
import com.jp.bootstrap.internal.IterationCallback;
import com.jp.bootstrap.internal.JsonObject;
import com.jp.bootstrap.internal.ListBuilder;
import com.jp.bootstrap.internal.ListCursor;
import com.jp.bootstrap.internal.ListenerRegistry;
import com.jp.bootstrap.internal.LiveSettings;
import com.jp.bootstrap.internal.LiveSettingsBuilder;
import com.jp.bootstrap.internal.ManagerTask;
import com.jp.bootstrap.internal.MediaComposition;
import com.jp.bootstrap.internal.MediaCompositionBuilder;
import com.jp.bootstrap.internal.MediaSequence;
import com.jp.bootstrap.internal.MediaUtil;
import com.jp.bootstrap.internal.MimeTypeUtil;
import com.jp.bootstrap.internal.MixerSource;
import com.jp.bootstrap.internal.MuxerConfig;
import com.jp.bootstrap.internal.MuxerHost;
import com.jp.bootstrap.internal.MuxerSource;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.PassthroughProcessor;
import com.jp.bootstrap.internal.PlayableItem;
import com.jp.bootstrap.internal.PlaybackSource;
import com.jp.bootstrap.internal.PrefixWorkQueue;
import com.jp.bootstrap.internal.ProcessorSource;
import com.jp.bootstrap.internal.ProgressSnapshot;
import com.jp.bootstrap.internal.ReleaseRegistry;
import com.jp.bootstrap.internal.RequestInfo;
import com.jp.bootstrap.internal.Result;
import com.jp.bootstrap.internal.ResultCallback;
import com.jp.bootstrap.internal.SetBuilder;
import com.jp.bootstrap.internal.SetDifference;
import com.jp.bootstrap.internal.SingleItemSet;
import com.jp.bootstrap.internal.StreamCopier;
import com.jp.bootstrap.internal.StringTrimmer;
import com.jp.bootstrap.internal.TimeSource;
import com.jp.bootstrap.internal.Unit;
import com.jp.bootstrap.internal.Watchdog;
import com.jp.bootstrap.internal.WatchdogCallback;
import com.jp.bootstrap.internal.WatchdogTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Exports completed downloads to MP4 and publishes them to the gallery.
 *
 * <ul>
 *   <li>Single-threaded {@code jp-download-export} executor: one session at a time.</li>
 *   <li>Multiple ids may enqueue; each id exports separately to its own output file, then is published to the gallery.</li>
 *   <li>Progress is polled every 500 ms while an export runs; failed items continue with the next queued id.</li>
 * </ul>
 */
public final class JpDownloadExport {
    private static final String TAG = "JpDownloadExport";
    /**
     * 45 minutes, i.e. 2,700,000 ms of wall-clock time counted from when exportOne starts waiting;
     * past it the export is cancelled and the item fails.
     */
    private static final long ITEM_TIMEOUT_MS = 45L * 60_000L;
    /**
     * Upper bound on ids per enqueue call, counted after blanks are removed: 80 passes and 81 is
     * rejected, even if some of them are already in the running session.
     */
    public static final int MAX_CHUNK = 80;

    /**
     * Instance through which the executor task reaches runQueue.
     */
    public static final JpDownloadExport INSTANCE = new JpDownloadExport();

    /**
     * Guards session replacement in enqueue and the take-or-finish step in runQueue, so an enqueue
     * never adds ids to a session whose worker has already decided to stop.
     */
    private static final Object lock = new Object();
    /**
     * One worker thread means sessions run one after another, and a new session's runQueue waits
     * until the previous one returns. The thread is a daemon and runs one step below normal
     * priority.
     */
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "jp-download-export");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });
    /**
     * Most recent session, kept after it finishes so status can still report its final counts; it
     * is replaced only under lock.
     */
    private static final AtomicReference<Session> session = new AtomicReference<>(null);

    private JpDownloadExport() {
    }

    /**
     * Trims every id and drops blank ones before the size checks, so [" a ", "", "b"] becomes
     * ["a", "b"]. The result is the session snapshot with ok set to true, whether a fresh session
     * was started or the ids joined the running one.
     */
    public static JsonObject enqueue(Context context, List<String> ids) {
        List<String> clean = new ArrayList<>();
        for (String id : ids) {
            String t = StringTrimmer.trim(id).toString();
            if (!t.isEmpty()) {
                clean.add(t);
            }
        }
        // A list that is empty after trimming, such as one holding only whitespace ids, is
        // reported as missing rather than invalid.
        if (clean.isEmpty()) {
            Failures.invalidArgument("export_ids_missing");
            return null;
        }
        if (clean.size() > MAX_CHUNK) {
            Failures.invalidArgument("export_ids_invalid");
            return null;
        }
        synchronized (lock) {
            Session current = session.get();
            // A finished session has running false, so a later call starts a new Session with
            // empty counters and an empty seen set, and ids exported earlier can be queued again.
            if (current == null || !current.getRunning()) {
                Session next = new Session();
                next.offer(clean);
                // Set before the task is submitted, so a concurrent status call already sees the
                // new session.
                session.set(next);
                // The application context is what the worker receives, not the caller's context.
                // The task only starts after any earlier session's worker has returned.
                executor.execute(() ->
                        JpDownloadExport.INSTANCE.runQueue(context.getApplicationContext(), next));
                JsonObject json = next.toJson();
                json.putBoolean("ok", true);
                return json;
            }
            // offer dedupes against every id this session has seen, so re-sending an id that is
            // queued or already done leaves the queue unchanged.
            current.offer(clean);
            JsonObject json = current.toJson();
            json.putBoolean("ok", true);
            return json;
        }
    }

    /**
     * Reads without the lock. With no session yet it reports a blank Session, which shows state
     * idle, total 0 and progress 1.
     */
    public static JsonObject status() {
        Session current = session.get();
        if (current == null) {
            current = new Session();
        }
        JsonObject json = current.toJson();
        json.putBoolean("ok", true);
        return json;
    }

    /**
     * Worker loop for one session on the executor thread. Each pass takes the next id, exports it
     * to a cache file, publishes it and raises the saved or failed count. It returns once the
     * queue is empty and the session has been finished.
     */
    private void runQueue(Context context, Session session) {
        // Components are fetched once per session here for entry lookups; exportOne fetches them
        // again for the cache.
        JpDownloadRuntime.Components components = JpDownloadRuntime.INSTANCE.components(context);
        while (true) {
            String contentId;
            // Taking an id and finishing the session happen under the same lock enqueue uses. An
            // enqueue therefore either lands before this check and is polled here, or sees running
            // false and starts a new session.
            synchronized (lock) {
                contentId = session.poll();
                if (contentId == null) {
                    session.finish();
                    contentId = session.poll();
                }
            }
            if (contentId == null) {
                return;
            }
            // Zero-based position of the current item: after 2 saved and 1 failed, the next item
            // gets index 3.
            session.setIndex(session.getSaved() + session.getFailed());
            session.setContentId(contentId);
            session.setItemProgress(0f);
            session.setState("running");

            // An id with no stored entry, or with one that is not completed, counts as failed
            // without touching any file.
            DownloadEntry entry = findCompleted(components, contentId);
            if (entry == null) {
                session.setFailed(session.getFailed() + 1);
                continue;
            }

            // Cache subfolder that holds one temporary output at a time; the file is deleted after
            // each item.
            File cacheDir = new File(context.getCacheDir(), "jp-export");
            cacheDir.mkdirs();
            // The hash is masked to an unsigned 32-bit value so the name carries no minus sign: a
            // hash of -1 gives 4294967295.mp4. Different ids can share a name, but any stale file
            // is deleted first and only one export runs at a time.
            File outputFile = FileUtil.resolve(cacheDir,
                    String.valueOf(contentId.hashCode() & 0xffffffffL) + ".mp4");
            // Removes a leftover from an earlier run, so the size check below only sees this
            // export's output.
            outputFile.delete();

            Object exportResult;
            try {
                // Any throwable, including the timeout, becomes a Failure, so one bad item cannot
                // end the loop.
                exportOne(context, entry, outputFile, session);
                exportResult = Unit.INSTANCE;
            } catch (Throwable t) {
                exportResult = new Failure(t);
            }

            // An export that threw, produced no file, or produced under 1024 bytes counts as
            // failed. The size floor catches output that finished without error but holds almost
            // nothing.
            if (exportResult instanceof Failure
                    || !outputFile.isFile()
                    || outputFile.length() < 1024L) {
                // ignore — cleanup best-effort
                outputFile.delete();
                session.setFailed(session.getFailed() + 1);
                // Only the first 16 characters of the id are logged. The throwable is null when
                // the failure came from the file check rather than from an exception.
                Log.w(TAG, "export failed for " + StringTrimmer.take(16, contentId), Result.exceptionOrNull(exportResult));
                continue;
            }

            Object writeResult;
            try {
                // Publishing reads the cache file, so it has to finish before the delete that
                // follows.
                publishToGallery(context, entry, outputFile);
                writeResult = Unit.INSTANCE;
            } catch (Throwable t) {
                writeResult = new Failure(t);
            }
            // ignore — cache temp cleanup failure should not skip the next queued id.
            outputFile.delete();
            if (writeResult instanceof Failure) {
                session.setFailed(session.getFailed() + 1);
                Log.w(TAG, "export gallery write failed for " + StringTrimmer.take(16, contentId), Result.exceptionOrNull(writeResult));
            } else {
                // An item counts as saved only after both the export and the gallery copy succeed.
                session.setSaved(session.getSaved() + 1);
            }
        }
    }

    /**
     * Runs one export and blocks the worker until the transformer reports completion or an error,
     * or until ITEM_TIMEOUT_MS passes. Any error stored by the listener, or the timeout, is thrown
     * only after the looper thread has been told to quit.
     */
    private void exportOne(Context context,
                           DownloadEntry entry,
                           File outputFile,
                           Session session) throws Throwable {
        JpDownloadRuntime.Components components = JpDownloadRuntime.INSTANCE.components(context);
        // Reads only from the download cache. With no upstream factory and read-only set, bytes
        // that are not already cached cannot be fetched here.
        CacheSourceFactory dataSourceFactory = new CacheSourceFactory();
        dataSourceFactory.cache = components.getCache();
        dataSourceFactory.upstreamFactory = null;
        dataSourceFactory.readOnly = true;
        dataSourceFactory.flags = JpDownloadExportPolicyKt.exportCacheFlags();

        // Deferred-access requests get their stored resolved URI before any read; all other
        // requests pass through unchanged.
        DownloadRequest request = resolveCachedExportRequest(context, entry.request);
        // The MIME type is replaced by one sniffed from the first cached bytes, so both the
        // transformer and the choice of output types follow the actual content rather than the
        // declared type.
        DownloadRequest mediaRequest = JpDownloadContentTypeKt.copyWithSniffedMimeType(
                request,
                JpDownloadContentTypeKt.sniffMediaMimeType(
                        JpDownloadContentTypeKt.readMediaPrefix(dataSourceFactory, request)));

        // Each item gets its own looper thread. The transformer checks that it is used only from
        // this looper, so every call below goes through runOnLooper.
        HandlerThread thread = new HandlerThread("jp-media-export");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Released once by the listener callback. error holds the listener's failure, or stays
        // null on success.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Exception> error = new AtomicReference<>(null);

        try {
            ExportTransformer transformer = buildTransformer(
                    context, dataSourceFactory, mediaRequest.mimeType, thread.getLooper(),
                    callbackError -> {
                        // A null failure means success and leaves error null; a non-null one is
                        // cast to Exception so it can be thrown at the end.
                        error.set((Exception) callbackError);
                        done.countDown();
                        return Unit.INSTANCE;
                    });
            // Exposed on the Session while the export runs and cleared in finally.
            session.setTransformer(transformer);
            runOnLooper(handler, () -> startTransformer(transformer, mediaRequest, outputFile));

            // Example: starting at time T, the loop gives up once the clock passes T + 2,700,000
            // ms.
            long deadline = System.currentTimeMillis() + ITEM_TIMEOUT_MS;
            ProgressSnapshot progress = new ProgressSnapshot();
            // await returns true as soon as the listener fires; each false return after 500 ms
            // triggers one progress poll.
            while (!done.await(500, TimeUnit.MILLISECONDS)) {
                if (System.currentTimeMillis() > deadline) {
                    // The cancel runs on the looper first and the timeout error is set afterwards,
                    // so it replaces anything the listener stored.
                    runOnLooper(handler, () -> finishTransformer(transformer));
                    error.set(new IllegalStateException("export_timeout"));
                    break;
                }
                // Progress is read on the looper and written to the Session only when readProgress
                // returns 2. The 0–100 percent becomes a clamped 0–1 fraction, so 42 gives 0.42.
                runOnLooper(handler, () -> {
                    if (Looper.myLooper() == transformer.looper) {
                        ExportJob job = transformer.activeJob;
                        if ((job == null ? 0 : job.readProgress(progress)) == 2) {
                            session.setItemProgress(FloatClamp.clamp(progress.percent / 100f, 0f, 1f));
                        }
                        return Unit.INSTANCE;
                    }
                    Failures.illegalState("Transformer is accessed on the wrong thread.");
                    return null;
                });
            }
        } finally {
            // Runs even when waiting throws, so the looper thread is stopped and the Session no
            // longer points at this transformer. The join waits at most 5 seconds.
            session.setTransformer(null);
            thread.quitSafely();
            thread.join(5000L);
        }
        // Thrown only after cleanup, so the next item starts with no transformer set on the
        // Session.
        Exception exportError = error.get();
        if (exportError != null) {
            throw exportError;
        }
    }

    /**
     * Assembles a transformer whose asset loading reads through the given cache-only factory and
     * whose callbacks and thread checks are bound to looper. transformerData is the sniffed input
     * MIME type. The export policy maps it to output audio and video types, each of which is
     * validated and then checked against the muxer's supported types.
     */
    private ExportTransformer buildTransformer(Context context,
                                               CacheSourceFactory dataSourceFactory,
                                               String transformerData,
                                               Looper looper,
                                               ResultCallback onDone) {
        ConfigBuilder decoderConfig = new ConfigBuilder(context);
        DecoderSource decoders = new DecoderSource(decoderConfig);
        CachedMediaSourceFactory mediaSources = new CachedMediaSourceFactory(dataSourceFactory);
        BitmapDecoderSource bitmapDecoders = new BitmapDecoderSource(context);
        CachingBitmapSource bitmaps = new CachingBitmapSource(bitmapDecoders);
        DefaultAssetLoaderSource assetLoaders = new DefaultAssetLoaderSource(context, decoders, mediaSources, bitmaps);

        ExportTransformerBuilder builder = new ExportTransformerBuilder(context);
        builder.assetLoaderSource = assetLoaders;
        builder.looper = looper;
        ListenerRegistry listeners = builder.listeners;
        TimeSource timeSource = listeners.timeSource;
        IterationCallback iterationCallback = listeners.iterationCallback;
        // A time source is required whenever an iteration callback is set.
        Checks.checkState(timeSource != null || iterationCallback == null);
        CopyOnWriteArraySet holders = listeners.holders;
        Thread looperThread = looper.getThread();
        boolean throwsOnWrongThread = listeners.throwsOnWrongThread;
        // Rebuilt with the same holders, time source, callback and strictness but bound to the
        // export looper and its thread, so listener events and thread checks use that looper.
        builder.listeners = new ListenerRegistry(holders, looper, looperThread, timeSource, iterationCallback,
                throwsOnWrongThread);

        // A null type from the policy leaves the builder's default for that track.
        String mimeType = JpDownloadExportPolicyKt.exportOutputVideoMimeType(transformerData);
        if (mimeType != null) {
            String videoMimeType = MimeTypeUtil.normalize(mimeType);
            Checks.checkArgumentFormat(MimeTypeUtil.isVideo(videoMimeType), "Not a video MIME type: %s", videoMimeType);
            builder.videoMimeType = videoMimeType;
        }
        String audioMimeType = JpDownloadExportPolicyKt.exportOutputAudioMimeType(transformerData);
        if (audioMimeType != null) {
            String normalizedAudio = MimeTypeUtil.normalize(audioMimeType);
            Checks.checkArgumentFormat(MimeTypeUtil.isAudio(normalizedAudio), "Not an audio MIME type: %s", normalizedAudio);
            builder.audioMimeType = normalizedAudio;
        }
        // Wraps onDone so that completion passes null and an error passes the failure.
        BuildTransformerCallback callback = new BuildTransformerCallback(onDone);
        builder.listeners.add(callback);

        ExportRequest currentRequest = builder.request;
        ExportRequestBuilder requestBuilder;
        // Without a prior request a new builder is made with mode -1; otherwise the existing
        // request is copied so its other settings are kept.
        if (currentRequest == null) {
            requestBuilder = new ExportRequestBuilder((byte) 0, 5);
            requestBuilder.mode = -1;
        } else {
            requestBuilder = currentRequest.toBuilder();
        }
        String builderAudio = builder.audioMimeType;
        if (builderAudio != null) {
            requestBuilder.setAudioMimeType(builderAudio);
        }
        String builderVideo = builder.videoMimeType;
        if (builderVideo != null) {
            requestBuilder.setVideoMimeType(builderVideo);
        }
        // The built request is stored on the builder and its types are checked against the muxer
        // factory. An audio type the muxer does not list, for example, fails here before any
        // export starts.
        String requestAudio = (builder.request = requestBuilder.build()).audioMimeType;
        MuxerConfig muxerConfig = builder.muxerConfig;
        if (requestAudio != null) {
            int trackType = MimeTypeUtil.trackTypeOf(requestAudio);
            Checks.checkStateFormat(((MuxerSource) muxerConfig.factory).supportedMimeTypes(trackType).contains(requestAudio),
                    "Unsupported sample MIME type %s", requestAudio);
        }
        String requestVideo = builder.request.videoMimeType;
        if (requestVideo != null) {
            int trackType = MimeTypeUtil.trackTypeOf(requestVideo);
            Checks.checkStateFormat(((MuxerSource) muxerConfig.factory).supportedMimeTypes(trackType).contains(requestVideo),
                    "Unsupported sample MIME type %s", requestVideo);
        }
        return new ExportTransformer(builder.context, builder.request, builder.processors, builder.optimizationEnabled,
                builder.watchdogTimeoutMs, builder.listeners, builder.assetLoaderSource, builder.mixerSource,
                builder.frameProcessorSource, builder.encoderSource, builder.muxerConfig, builder.looper,
                builder.decoderSource);
    }

    /** Builds the single-item composition for {@code request} and starts the export on the transformer's looper. */
    private static Unit startTransformer(ExportTransformer transformer, DownloadRequest request, File file) {
        ClipSettingsBuilder clipBuilder = new ClipSettingsBuilder();
        IndexedCursor emptyCursor = FrozenList.EMPTY_CURSOR;
        ArrayFrozenList emptyList = ArrayFrozenList.EMPTY;
        List noKeys = Collections.EMPTY_LIST;
        IndexedCursor emptyCursor1 = FrozenList.EMPTY_CURSOR;
        ArrayFrozenList emptyList1 = ArrayFrozenList.EMPTY;
        LiveSettingsBuilder liveBuilder = new LiveSettingsBuilder();
        RequestInfo requestInfo = RequestInfo.EMPTY;
        String id = request.id;
        id.getClass();
        Uri uri = request.uri;
        String customCacheKey = request.customCacheKey;
        String mimeType = request.mimeType;
        List streamKeys = request.streamKeys;
        // Stream keys are copied into an unmodifiable list; null or empty keys use the shared
        // empty list.
        List keys = streamKeys != null && !streamKeys.isEmpty()
                ? Collections.unmodifiableList(new ArrayList<>(streamKeys))
                : noKeys;
        PlaybackSource source;
        // Without a URI there is no playback source, so the duration below falls back to
        // -9223372036854775807 instead of converting source.durationMs.
        if (uri != null) {
            source = new PlaybackSource(uri, mimeType, null, keys, customCacheKey, emptyList1, -9223372036854775807L);
        } else {
            source = null;
        }
        PlayableItem item = new PlayableItem(id, new ClipSettings(clipBuilder), source, new LiveSettings(liveBuilder),
                ItemMetadata.EMPTY, requestInfo);
        EditedItemBuilder itemBuilder = new EditedItemBuilder();
        itemBuilder.mediaItem = item;
        itemBuilder.durationUs = source == null ? -9223372036854775807L : MediaUtil.msToUs(source.durationMs);
        itemBuilder.frameRate = -2147483647;
        EffectSet effects = itemBuilder.effects = EffectSet.EMPTY;
        itemBuilder.settings = Defaults.ITEM_SETTINGS;
        itemBuilder.processors = emptyList1;
        EditedItem editedItem = new EditedItem(itemBuilder);
        String absolutePath = file.getAbsolutePath();
        DebugViewSource debugView = transformer.debugView;
        FrozenSet supportedTypes = MediaSequence.SUPPORTED_TRACK_TYPES;
        // One sequence holding the single edited item, which meets the composition's rule of at
        // least one sequence.
        ConfigBuilder sequenceBuilder = new ConfigBuilder(16);
        ((ListBuilder) sequenceBuilder.items).add(editedItem);
        MediaSequence sequence = new MediaSequence(sequenceBuilder);
        MediaSequence[] moreSequences = new MediaSequence[0];
        ListBuilder sequencesBuilder = new ListBuilder(4);
        sequencesBuilder.add(sequence);
        sequencesBuilder.addArray(moreSequences);
        AbstractCollection sequences = sequencesBuilder.build();
        MediaCompositionBuilder compositionBuilder = new MediaCompositionBuilder();
        Checks.requireArgument("The composition must contain at least one EditedMediaItemSequence.", !sequences.isEmpty());
        compositionBuilder.sequences = FrozenList.copyOf(sequences);
        compositionBuilder.compositorSettings = Defaults.COMPOSITOR_SETTINGS;
        compositionBuilder.effects = effects;
        MediaComposition composition = compositionBuilder.build();
        // The whole start runs only on the transformer's looper; from any other thread it reports
        // a wrong-thread state instead.
        if (Looper.myLooper() == transformer.looper) {
            // A second start while a job is active is rejected, so each transformer runs one
            // export at a time.
            Checks.requireState("There is already an export in progress.", transformer.activeJob == null);
            long watchdogTimeoutMs = transformer.watchdogTimeoutMs;
            // A watchdog is scheduled only when the timeout differs from -9223372036854775807; it
            // fires after watchdogTimeoutMs on the watchdog's scheduler.
            if (watchdogTimeoutMs != -9223372036854775807L) {
                WatchdogCallback watchdogCallback = new WatchdogCallback(1, transformer);
                Watchdog watchdog = new Watchdog(watchdogTimeoutMs, watchdogCallback);
                transformer.watchdog = watchdog;
                watchdog.pendingTask = ((ScheduledExecutorService) watchdog.scheduler)
                        .schedule(new WatchdogTask(23, watchdogCallback), watchdogTimeoutMs, TimeUnit.MILLISECONDS);
            }
            // composition keeps the caller's version for result reporting, while exportComposition
            // below holds the per-item copies that actually run.
            transformer.composition = composition;
            ArrayList sequenceList = new ArrayList<>();
            ListCursor sequenceCursor = composition.sequences.listIterator(0);
            while (sequenceCursor.hasNext()) {
                MediaSequence original = (MediaSequence) sequenceCursor.next();
                ArrayList items = new ArrayList<>();
                ListCursor itemCursor = original.items.listIterator(0);
                while (itemCursor.hasNext()) {
                    EditedItem originalItem = (EditedItem) itemCursor.next();
                    // Items must arrive with no processors; each copy then gets exactly one
                    // PassthroughProcessor.
                    Checks.checkState(originalItem.processors.isEmpty());
                    EditedItemBuilder copyBuilder = originalItem.toBuilder();
                    copyBuilder.processors = FrozenList.copyOf(FrozenList.of(new PassthroughProcessor(1)));
                    items.add(new EditedItem(copyBuilder));
                }
                Checks.checkArgument(!items.isEmpty());
                FrozenSet trackTypes = original.trackTypes;
                Integer unknownType = -2;
                MediaSequence copy;
                // When the track types contain -2, the copy starts from the set {-2} and then adds
                // or removes 1 and 2 to match includesAudio and includesVideo. Example: audio yes
                // and video no gives {-2, 1}, and neither gives {-2}.
                if (trackTypes.contains(unknownType)) {
                    ConfigBuilder copyConfig = new ConfigBuilder();
                    Integer unknownType1 = -2;
                    int capacity = FrozenSet.CAPACITY;
                    copyConfig.trackTypes = new SingleItemSet(unknownType1);
                    CollectionBuilder itemsBuilder = new ListBuilder(4);
                    itemsBuilder.addAll(items);
                    copyConfig.items = itemsBuilder;
                    boolean includesAudio = original.includesAudio;
                    Integer audioType = 1;
                    Checks.checkState(((FrozenSet) copyConfig.trackTypes).contains(unknownType));
                    if (includesAudio) {
                        SetBuilder setBuilder = new SetBuilder(4);
                        setBuilder.addAll((FrozenSet) copyConfig.trackTypes);
                        setBuilder.add(audioType);
                        copyConfig.trackTypes = setBuilder.build();
                    } else {
                        FrozenSet currentTypes = (FrozenSet) copyConfig.trackTypes;
                        int capacity1 = FrozenSet.CAPACITY;
                        SingleItemSet removed = new SingleItemSet(audioType);
                        Checks.checkNotNull(currentTypes, "set1");
                        copyConfig.trackTypes = FrozenSet.copyOf(new SetDifference(currentTypes, removed, 1));
                    }
                    boolean includesVideo = original.includesVideo;
                    Integer videoType = 2;
                    Checks.checkState(((FrozenSet) copyConfig.trackTypes).contains(unknownType));
                    if (includesVideo) {
                        SetBuilder setBuilder = new SetBuilder(4);
                        setBuilder.addAll((FrozenSet) copyConfig.trackTypes);
                        setBuilder.add(videoType);
                        copyConfig.trackTypes = setBuilder.build();
                    } else {
                        FrozenSet currentTypes = (FrozenSet) copyConfig.trackTypes;
                        int capacity1 = FrozenSet.CAPACITY;
                        SingleItemSet removed = new SingleItemSet(videoType);
                        Checks.checkNotNull(currentTypes, "set1");
                        copyConfig.trackTypes = FrozenSet.copyOf(new SetDifference(currentTypes, removed, 1));
                    }
                    copy = new MediaSequence(copyConfig);
                } else {
                    // Otherwise the types must be non-empty and all within SUPPORTED_TRACK_TYPES,
                    // and they are copied as they are.
                    ConfigBuilder copyConfig = new ConfigBuilder();
                    Checks.checkState(!trackTypes.isEmpty());
                    Checks.requireState("trackTypes must only contain TRACK_TYPE_AUDIO and/or TRACK_TYPE_VIDEO.",
                            MediaSequence.SUPPORTED_TRACK_TYPES.containsAll(trackTypes));
                    copyConfig.trackTypes = FrozenSet.copyOf(trackTypes);
                    copyConfig.items = new ListBuilder(4);
                    ((ListBuilder) copyConfig.items).addAll(items);
                    copy = new MediaSequence(copyConfig);
                }
                sequenceList.add(copy);
            }
            // Settings come from the original composition, and the sequences are then replaced by
            // the copies built above.
            MediaCompositionBuilder exportBuilder = new MediaCompositionBuilder();
            exportBuilder.sequences = composition.sequences;
            exportBuilder.compositorSettings = composition.compositorSettings;
            exportBuilder.effects = composition.effects;
            exportBuilder.audioMode = composition.audioMode;
            exportBuilder.videoMode = composition.videoMode;
            Checks.requireArgument("The composition must contain at least one EditedMediaItemSequence.", !sequenceList.isEmpty());
            exportBuilder.sequences = FrozenList.copyOf(sequenceList);
            transformer.exportComposition = exportBuilder.build();
            transformer.outputPath = absolutePath;
            ExportRequest exportRequest = transformer.request;
            LogSessionId logSessionId = transformer.metricsSessionId();
            MediaComposition activeComposition = transformer.composition;
            activeComposition.getClass();
            ListenerRegistry listeners = transformer.listeners;
            ExportResultListener resultListener = new ExportResultListener(activeComposition, listeners, debugView,
                    exportRequest);
            AssetLoaderSource assetLoaderSource = transformer.assetLoaderSource;
            ReleaseRegistry.ensureRegistered();
            Context context = transformer.context;
            MediaComposition exportComposition = transformer.exportComposition;
            exportComposition.getClass();
            MixerSource mixerSource = transformer.mixerSource;
            FrameProcessorSource frameProcessorSource = transformer.frameProcessorSource;
            EncoderSource encoderSource = transformer.encoderSource;
            FrozenList transformerEffects = transformer.effects;
            ProcessorSource processorSource = transformer.processorSource;
            MuxerConfig muxerConfig = transformer.muxerConfig;
            String outputPath = transformer.outputPath;
            outputPath.getClass();
            // The job bundles the transformer's sources, settings and output path. Its result
            // listener reports on the original composition.
            ExportJob job = new ExportJob(context, exportComposition, exportRequest, assetLoaderSource, mixerSource,
                    frameProcessorSource, encoderSource, transformerEffects, processorSource, resultListener, debugView,
                    logSessionId, false, muxerConfig, outputPath);
            transformer.activeJob = job;
            MuxerConfig jobMuxerConfig;
            // The muxer host writes to the job's output path using the job's muxer factory and
            // config.
            MuxerHost muxerHost = new MuxerHost(job.outputPath, job.muxerFactory, jobMuxerConfig = job.muxerConfig, 0, null);
            Context jobContext = job.context;
            MediaComposition jobComposition = job.composition;
            ExportRequest jobRequest = job.request;
            AssetLoaderSource jobAssetLoaders = job.assetLoaderSource;
            MixerSource jobMixer = job.mixerSource;
            FrameProcessorSource jobFrameProcessors = job.frameProcessorSource;
            EncoderSource jobEncoders = job.encoderSource;
            FrozenList jobEffects = job.effects;
            ExportResultListener jobListener = job.resultListener;
            DebugViewSource jobDebugView = job.debugView;
            LogSessionId jobSessionId = job.logSessionId;
            boolean jobStrictMode = job.strictMode;
            ExportPipeline pipeline = new ExportPipeline(jobContext, jobComposition, jobRequest, jobAssetLoaders, jobMixer,
                    jobFrameProcessors, jobEncoders, jobEffects, muxerHost, jobMuxerConfig, jobListener, jobDebugView, 0L,
                    jobSessionId, jobStrictMode);
            job.pipeline = pipeline;
            // Starts the pipeline, posts its first message, and sets the progress state to 1 at
            // value 0 under the progress lock, so progress reads see a started job at 0.
            pipeline.start();
            pipeline.handler.sendEmpty(1);
            synchronized (pipeline.progressLock) {
                pipeline.progressState = 1;
                pipeline.progressValue = 0;
            }
            String deviceLabel = MediaUtil.DEVICE_LABEL;
            LinkedHashMap registry = ReleaseRegistry.REGISTRY;
            synchronized (ReleaseRegistry.class) {
            }
            return Unit.INSTANCE;
        }
        Failures.illegalState("Transformer is accessed on the wrong thread.");
        return null;
    }

    /**
     * Runs block on the handler's looper and waits for it, so the worker thread can drive the
     * transformer. When the caller is already on that looper the block runs inline, because
     * posting and then waiting would block the looper on itself.
     */
    private static void runOnLooper(Handler handler,
                                    ManagerTask block) throws Throwable {
        if (ObjectUtils.areEqual(Looper.myLooper(), handler.getLooper())) {
            block.invoke();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Throwable> thrown = new AtomicReference<>(null);
        // Any throwable from the block is kept and rethrown on the calling thread after the latch
        // opens.
        boolean posted = handler.post(() -> {
            try {
                block.invoke();
            } catch (Throwable t) {
                thrown.set(t);
            } finally {
                latch.countDown();
            }
        });
        // post returns false when the looper is quitting. In that case nothing ran and the latch
        // would never open, so the wait is skipped.
        if (!posted) {
            Failures.illegalState("export_looper_stopped");
            return;
        }
        // wait for the block to run on the handler's looper.
        latch.await();
        Throwable failure = thrown.get();
        if (failure != null) {
            throw failure;
        }
    }

    /** Cancels the running export, reporting the last progress to the metrics collector. */
    private static Unit finishTransformer(ExportTransformer transformer) {
        Looper looper = Looper.myLooper();
        Looper transformerLooper = transformer.looper;
        // Like the other entry points, this acts only on the transformer's looper.
        if (looper == transformerLooper) {
            ExportJob job = transformer.activeJob;
            // With no active job there is nothing to cancel, so only the state is reset.
            if (job == null) {
                transformer.resetState();
            } else {
                int progressState = 0;
                int percent = -1;
                // Whether cancel succeeds or throws, the last progress is read, a cancellation is
                // reported when metrics are on, the job is cleared and the state reset. A throw is
                // rethrown only after all of that.
                try {
                    job.cancel();
                } catch (Throwable e) {
                    ProgressSnapshot progress = new ProgressSnapshot();
                    if (Looper.myLooper() == transformerLooper) {
                        ExportJob current = transformer.activeJob;
                        if (current != null) {
                            progressState = current.readProgress(progress);
                        }
                        if (transformer.isMetricsEnabled()) {
                            // The reported percent is -1 unless readProgress returned 2.
                            if (progressState == 2) {
                                percent = progress.percent;
                            }
                            // When metrics is still null, metricsSessionId is called before
                            // metrics is read.
                            if (transformer.metrics == null) {
                                transformer.metricsSessionId();
                            }
                            ExportMetrics metrics = transformer.metrics;
                            metrics.getClass();
                            metrics.reportCancelled(percent);
                        }
                        transformer.activeJob = null;
                        transformer.resetState();
                        throw rethrow(e);
                    }
                    Failures.illegalState("Transformer is accessed on the wrong thread.");
                    return null;
                }
                ProgressSnapshot progress = new ProgressSnapshot();
                if (Looper.myLooper() != transformerLooper) {
                    Failures.illegalState("Transformer is accessed on the wrong thread.");
                    return null;
                }
                ExportJob current = transformer.activeJob;
                if (current != null) {
                    progressState = current.readProgress(progress);
                }
                if (transformer.isMetricsEnabled()) {
                    if (progressState == 2) {
                        percent = progress.percent;
                    }
                    if (transformer.metrics == null) {
                        transformer.metricsSessionId();
                    }
                    ExportMetrics metrics = transformer.metrics;
                    metrics.getClass();
                    metrics.reportCancelled(percent);
                }
                transformer.activeJob = null;
                transformer.resetState();
            }
            return Unit.INSTANCE;
        }
        Failures.illegalState("Transformer is accessed on the wrong thread.");
        return null;
    }

    /** Completed downloads only. */
    private DownloadEntry findCompleted(JpDownloadRuntime.Components components,
                                        String contentId) {
        DownloadEntry entry = components.getManager().downloadStore.lookup(contentId);
        // Only state 3 passes. A missing entry or any other state yields null, which the worker
        // counts as a failure.
        if (entry == null || entry.state != 3) {
            return null;
        }
        return entry;
    }

    /**
     * Copies the exported file into the shared video collection under a name built from the
     * request's metadata, then clears the pending flag. On any copy failure the inserted row is
     * deleted and the exception is rethrown for runQueue to count.
     */
    private void publishToGallery(Context context,
                                  DownloadEntry entry,
                                  File file) throws Exception {
        Object metaResult;
        // request.data is parsed as UTF-8 JSON. If parsing fails, an empty object is used instead,
        // so naming still works without metadata.
        try {
            Object marker = JsonObject.SENTINEL;
            byte[] data = entry.request.data;
            metaResult = new JsonObject(new String(data, Charsets.UTF_8));
        } catch (Throwable t) {
            metaResult = new Failure(t);
        }
        JsonObject meta = metaResult instanceof Failure
                ? new JsonObject()
                : (JsonObject) metaResult;
        // Empty strings become null, so displayName sees no title. The episode uses episode_title,
        // then episode_number, and is null when both are empty.
        String title = HashCombiner.stringOrDefault(meta, "title", "");
        if (title.isEmpty()) {
            title = null;
        }
        String episode = HashCombiner.stringOrDefault(meta, "episode_title", "");
        if (episode.isEmpty()) {
            episode = HashCombiner.stringOrDefault(meta, "episode_number", "");
        }
        String displayName = JpDownloadExportNames.INSTANCE.displayName(title, episode.isEmpty() ? null : episode);

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // From API 29 the file goes into a subfolder of Movies and is marked pending until the
        // bytes are written. Older versions insert into the external content URI without either.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/JianPian");
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        }
        // API 29 and later target the primary external volume explicitly.
        Uri uri = resolver.insert(Build.VERSION.SDK_INT >= 29
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI means no row was created, so there is nothing to clean up.
        if (uri == null) {
            Failures.invalidArgument("gallery_insert_failed");
            return;
        }
        try {
            OutputStream output = resolver.openOutputStream(uri);
            if (output == null) {
                throw new IllegalStateException("gallery_open_failed");
            }
            Throwable outputFailure = null;
            // Each stream is closed whether or not the copy throws, with the in-flight failure
            // handed to closeFinally.
            try {
                FileInputStream input = new FileInputStream(file);
                Throwable inputFailure = null;
                try {
                    StreamCopier.copy(input, output);
                } catch (Throwable t) {
                    inputFailure = t;
                    throw t;
                } finally {
                    ObjectUtils.closeFinally(input, inputFailure);
                }
            } catch (Throwable t) {
                outputFailure = t;
                throw t;
            } finally {
                ObjectUtils.closeFinally(output, outputFailure);
            }
            // Clearing pending sits inside the try, so if the update fails the row is deleted as
            // well.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
            }
        } catch (Exception e) {
            // ignore — pending row cleanup best-effort; caller logs the write failure.
            try {
                resolver.delete(uri, null, null);
            } catch (Throwable ignored) {
            }
            throw e;
        }
    }

    /**
     * Only deferred-access requests need a resolved URL, which comes from JpResolvedDownloadStore
     * keyed by request id. A missing one is reported as an illegal state before any cache read.
     */
    private DownloadRequest resolveCachedExportRequest(Context context,
                                                       DownloadRequest request) {
        if (!JpDownloadRequestsKt.isDeferredAccessRequest(request)) {
            return request;
        }
        JpResolvedDownloadStore store = new JpResolvedDownloadStore(context);
        String resolved = store.get(request.id);
        if (resolved == null) {
            Failures.illegalState("export_resolved_url_missing");
            return null;
        }
        return JpDownloadContentTypeKt.copyWithResolvedUri(request, resolved);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast does nothing and the checked throwable leaves
        // unchanged. The RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    /**
     * Queue and progress for one run of the worker. seen and pending change only through offer and
     * poll, which enqueue and runQueue call under lock. The counters and state are volatile so
     * status can read them from other threads without the lock.
     */
    public static final class Session {
        /**
         * Ids waiting to be exported, in the order they were first offered.
         */
        private final PrefixWorkQueue pending = new PrefixWorkQueue();
        /**
         * Every id ever offered to this session. It blocks duplicates, and its size is the
         * reported total.
         */
        private final LinkedHashSet<String> seen = new LinkedHashSet<>();
        private volatile boolean running;
        /**
         * Set to idle, queued, running, completed or failed by the code here.
         */
        private volatile String state = "idle";
        private volatile String contentId;
        private volatile int index;
        private volatile int saved;
        private volatile int failed;
        /**
         * Fraction 0–1 of the current item, combined with saved and failed in overallProgress.
         */
        private volatile float itemProgress;
        private volatile ExportTransformer transformer;

        /**
         * Queues only ids not seen before. The session is marked running when anything is pending
         * or an item is in progress, and a resting state of idle, completed or failed becomes
         * queued; a running state is left unchanged.
         */
        public final void offer(List<String> ids) {
            for (String id : ids) {
                if (seen.add(id)) {
                    pending.addLast(id);
                }
            }
            if (!pending.isEmpty() || contentId != null) {
                running = true;
                String current = state;
                if (ObjectUtils.areEqual(current, "idle")
                        || ObjectUtils.areEqual(current, "completed")
                        || ObjectUtils.areEqual(current, "failed")) {
                    state = "queued";
                }
            }
        }

        public final String poll() {
            return (String) pending.removeFirstOrNull();
        }

        /**
         * Called when the queue is empty: clears the current id, sets item progress to 1 and, if
         * nothing is pending, picks the final state. Example: 0 saved and 2 failed gives failed,
         * while 1 saved and 5 failed gives completed.
         */
        public final void finish() {
            itemProgress = 1f;
            contentId = null;
            running = !pending.isEmpty();
            if (!running) {
                state = saved > 0 ? "completed" : failed > 0 ? "failed" : "idle";
            }
        }

        public final boolean getRunning() {
            return running;
        }

        public final void setRunning(boolean value) {
            running = value;
        }

        public final String getContentId() {
            return contentId;
        }

        public final void setContentId(String value) {
            contentId = value;
        }

        public final void setIndex(int value) {
            index = value;
        }

        public final void setSaved(int value) {
            saved = value;
        }

        public final int getSaved() {
            return saved;
        }

        public final int getFailed() {
            return failed;
        }

        public final void setFailed(int value) {
            failed = value;
        }

        public final float getItemProgress() {
            return itemProgress;
        }

        public final void setItemProgress(float value) {
            itemProgress = value;
        }

        public final String getState() {
            return state;
        }

        public final void setState(String value) {
            state = value;
        }

        public final int getIndex() {
            return index;
        }

        public final ExportTransformer getTransformer() {
            return transformer;
        }

        public final void setTransformer(ExportTransformer value) {
            transformer = value;
        }

        /**
         * Items done plus the current item's fraction, divided by the total seen. Example: 4 seen,
         * 1 saved, 1 failed and the current item at 0.5 gives 2.5 / 4 = 0.625. With no ids seen it
         * reports 1.
         */
        private float overallProgress() {
            int total = seen.size();
            if (total <= 0) {
                return 1f;
            }
            float current = (float) (saved + failed) + itemProgress;
            return FloatClamp.clamp(current / total, 0f, 1f);
        }

        /**
         * putValue takes the value first and the key second. content_id is JSON null when no item
         * is active, and queued is the count still pending.
         */
        public final JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.putValue("export", "event");
            json.putValue(state, "state");
            json.putValue(contentId != null ? contentId : JsonObject.NULL, "content_id");
            json.putValue(index, "index");
            json.putValue(seen.size(), "total");
            json.putValue(pending.count, "queued");
            json.putValue(overallProgress(), "progress");
            json.putValue(saved, "saved");
            json.putValue(failed, "failed");
            return json;
        }
    }

}
