/*
 * Combines the segments of a locally stored HLS playlist into one MP4 file. muxLocalPlaylist
 * parses the playlist text, checks it, and loads the optional key. It clears the first segment so
 * its header can be read, then picks one of two paths: MediaExtractor plus MediaMuxer for
 * fragmented MP4 segments, or TsCopySession for transport streams. Both paths clear the remaining
 * segments one at a time into a scratch folder and delete each decrypted file once the next
 * segment is done. Progress is reported as a fraction of the segment count. The output is deleted
 * on any failure, and the scratch folder is always removed.
 */
package com.jp.runtime.download;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jp.bootstrap.internal.ByteArrays;
import com.jp.bootstrap.internal.ByteSource;
import com.jp.bootstrap.internal.Callback;
import com.jp.bootstrap.internal.Charsets;
import com.jp.bootstrap.internal.CollectionsKt;
import com.jp.bootstrap.internal.Errors;
import com.jp.bootstrap.internal.FileUtils;
import com.jp.bootstrap.internal.FloatClamp;
import com.jp.bootstrap.internal.IterableSizes;
import com.jp.bootstrap.internal.ListBuilder;
import com.jp.bootstrap.internal.ObjectUtils;
import kotlin.text.StringsKt;
import com.jp.bootstrap.internal.StringConcat;
import com.jp.bootstrap.internal.StringMatching;
import com.jp.bootstrap.internal.TrackFormat;
import com.jp.bootstrap.internal.TrackFormatBuilder;
import com.jp.bootstrap.internal.Triplet;
import com.jp.bootstrap.internal.Unit;
import com.jp.bootstrap.internal.ValueComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class HlsGalleryMuxKt {

    /**
     * Holds each segment's samples in memory, gives them new times on one timeline, then writes
     * them to the muxer in time order. Muxer track indexes, the buffer, the time cursor and the
     * previous scratch file carry over from one segment to the next.
     */
    private static final void muxFragmented(File baseDir, File scratchDir, byte[] key, LocalHlsPlaylist playlist,
            File first, File outFile, Callback progress) throws IOException {
        if (outFile.exists()) {
            outFile.delete();
        }
        MediaMuxer muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The 256 KiB direct buffer is reused for every read and write, and is replaced by a
        // larger one when a sample does not fit.
        ByteBuffer buffer = ByteBuffer.allocateDirect(262144);
        boolean started = false;
        try {
            try {
                Iterator<LocalHlsSegment> it = playlist.getSegments().iterator();
                int i = 0;
                // Both indexes stay -1 until a track of that kind is added, so every later segment
                // writes into the same muxer tracks.
                int videoTrack = -1;
                int audioTrack = -1;
                // Holds the previous segment's scratch file so it can be deleted once the current
                // segment has been written.
                File last = null;
                // The time in microseconds where the next segment starts, advanced by each
                // placement.
                long cursor = 0L;
                while (it.hasNext()) {
                    LocalHlsSegment segment = it.next();
                    int next = i + 1;
                    // Guards the segment counter against int overflow before it is used as an
                    // index.
                    if (i < 0) {
                        ListBuilder.throwIndexOverflow();
                        throw null;
                    }
                    File current;
                    // Segment 0 was already cleared by the caller to read its header, so the same
                    // file is reused here.
                    if (i == 0) {
                        current = first;
                    } else {
                        current = clearSegment(baseDir, scratchDir, key, i, segment);
                    }
                    MediaExtractor extractor = new MediaExtractor();
                    ArrayList<Long> videoTimes = new ArrayList<>();
                    ArrayList<Long> audioTimes = new ArrayList<>();
                    ArrayList<FragmentSample> samples = new ArrayList<>();
                    try {
                        extractor.setDataSource(current.getAbsolutePath());
                        // A segment with no tracks at all aborts the whole export.
                        if (extractor.getTrackCount() <= 0) {
                            throw new IllegalStateException("export_tracks_missing");
                        }
                        int trackCount = extractor.getTrackCount();
                        int videoIndex = -1;
                        int audioIndex = -1;
                        for (int track = 0; track < trackCount; track++) {
                            MediaFormat trackFormat = extractor.getTrackFormat(track);
                            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                            if (mime == null) {
                                mime = "";
                            }
                            // Only the first video track and first audio track of a segment are
                            // taken; samples of any other track are skipped in the read loop.
                            if (StringsKt.startsWith(mime, "video/", false) && videoIndex < 0) {
                                // The format is added only when the track is first seen, and later
                                // segments map onto that muxer track.
                                if (videoTrack < 0) {
                                    videoTrack = muxer.addTrack(trackFormat);
                                }
                                videoIndex = track;
                            } else if (StringsKt.startsWith(mime, "audio/", false) && audioIndex < 0) {
                                if (audioTrack < 0) {
                                    audioTrack = muxer.addTrack(trackFormat);
                                }
                                audioIndex = track;
                            }
                        }
                        // The muxer is started once, with the tracks found in the first segment.
                        if (!started) {
                            if (videoTrack < 0 && audioTrack < 0) {
                                throw new IllegalStateException("export_tracks_missing");
                            }
                            muxer.start();
                            started = true;
                        }
                        if (videoIndex >= 0) {
                            extractor.selectTrack(videoIndex);
                        }
                        if (audioIndex >= 0) {
                            extractor.selectTrack(audioIndex);
                        }
                        // Reads every sample of the selected tracks in the file's own interleaved
                        // order, until the track index, size or read result goes negative or
                        // advance returns false.
                        do {
                            int sampleTrackIndex = extractor.getSampleTrackIndex();
                            if (sampleTrackIndex < 0) {
                                break;
                            }
                            // A size of -1 means no sample is left.
                            int sampleSize = (int) extractor.getSampleSize();
                            if (sampleSize < 0) {
                                break;
                            }
                            if (sampleSize > buffer.capacity()) {
                                // Adds 64 KiB of headroom, so a 300,000-byte sample gets a
                                // 365,536-byte buffer and slightly larger later samples need no
                                // new one.
                                buffer = ByteBuffer.allocateDirect(sampleSize + 65536);
                            }
                            ((Buffer) buffer).clear();
                            int readSize = extractor.readSampleData(buffer, 0);
                            if (readSize < 0) {
                                break;
                            }
                            long sampleTime = extractor.getSampleTime();
                            // Negative sample times are clamped to 0 before placement.
                            if (sampleTime < 0L) {
                                sampleTime = 0L;
                            }
                            // Only the sync (key frame) flag is kept, and all other extractor
                            // flags are dropped.
                            int flags = extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC;
                            // The bytes are copied out because the buffer is overwritten by the
                            // next read.
                            byte[] bytes = new byte[readSize];
                            boolean isVideo = false;
                            ((Buffer) buffer).position(0);
                            buffer.get(bytes);
                            if (sampleTrackIndex == videoIndex) {
                                isVideo = true;
                            }
                            if (isVideo || sampleTrackIndex == audioIndex) {
                                if (isVideo) {
                                    videoTimes.add(Long.valueOf(sampleTime));
                                } else {
                                    audioTimes.add(Long.valueOf(sampleTime));
                                }
                                // Samples keep their read order, so the nth video sample here
                                // matches the nth entry of videoTimes, and likewise for audio.
                                samples.add(new FragmentSample(isVideo, bytes, flags));
                            }
                        } while (extractor.advance());
                    } finally {
                        // Released on both success and failure, before the segment's samples are
                        // written.
                        extractor.release();
                    }
                    // Sample times are re-based so segments follow each other on a single timeline.
                    PlacedTracks tracks = HlsElementaryStreamKt.placeSegmentTracks(CollectionsKt.toLongArray(videoTimes),
                            CollectionsKt.toLongArray(audioTimes), cursor, segment.getDurationUs());
                    // The cursor is carried into the next segment so its samples start after this
                    // one.
                    cursor = tracks.getNextCursor();
                    ArrayList<Triplet> placed = new ArrayList<>();
                    int videoPosition = 0;
                    int audioPosition = 0;
                    // Goes through the samples in read order and takes the next placed time of
                    // that sample's kind, using separate video and audio positions.
                    for (FragmentSample sample : samples) {
                        long timeUs;
                        if (sample.getVideo()) {
                            timeUs = tracks.getVideo()[videoPosition];
                            videoPosition++;
                        } else {
                            timeUs = tracks.getAudio()[audioPosition];
                            audioPosition++;
                        }
                        int trackIndex = sample.getVideo() ? videoTrack : audioTrack;
                        placed.add(new Triplet(Long.valueOf(timeUs), Integer.valueOf(trackIndex), sample));
                    }
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // Sorting by placed time hands the muxer samples from both tracks in ascending
                    // time order.
                    for (Triplet entry : (List<Triplet>) CollectionsKt.sortedWith(placed,
                            (Comparator<Triplet>) (left, right) -> ValueComparator.compareValues((Long) left.first,
                                    (Long) right.first))) {
                        long timeUs = ((Number) entry.first).longValue();
                        int trackIndex = ((Number) entry.second).intValue();
                        FragmentSample sample = (FragmentSample) entry.third;
                        // Grows the buffer to exactly the sample's length when it does not fit.
                        if (sample.getBytes().length > buffer.capacity()) {
                            buffer = ByteBuffer.allocateDirect(sample.getBytes().length);
                        }
                        ((Buffer) buffer).clear();
                        buffer.put(sample.getBytes());
                        ((Buffer) buffer).flip();
                        // The whole sample from offset 0, at its placed time, with only the sync
                        // flag kept.
                        info.set(0, sample.getBytes().length, timeUs, sample.getFlags());
                        muxer.writeSampleData(trackIndex, buffer, info);
                    }
                    // The previous scratch file is deleted only after the current segment is fully
                    // written, and never when it is the same file.
                    if (last != null) {
                        if (!last.equals(current)) {
                            last.delete();
                        }
                    }
                    // Only files inside the scratch folder are remembered for deletion. An
                    // unencrypted source returned from baseDir has another parent, so it is never
                    // deleted.
                    last = ObjectUtils.areEqual(current.getParentFile(), scratchDir) ? current : null;
                    // Progress after each segment, for example the third of twelve segments gives
                    // 3 / 12 = 0.25.
                    progress.invoke(Float.valueOf((i + 1.0f) / playlist.getSegments().size()));
                    i = next;
                }
                // If no segment was processed the muxer was never started, which is an error.
                if (!started) {
                    throw new IllegalStateException("export_tracks_missing");
                }
            } catch (Exception e) {
                // Partial output is removed before the exception goes on.
                if (outFile.exists()) {
                    outFile.delete();
                }
                throw e;
            }
        } finally {
            // stop is called only on a started muxer, and its errors are swallowed so release
            // still runs.
            if (started) {
                try {
                    muxer.stop();
                } catch (Throwable ignored) {
                }
            }
            muxer.release();
        }
    }

    // Prefixes a NAL unit with an Annex B start code unless it already carries one.
    private static final byte[] withStartCode(byte[] nalUnit) {
        // Recognises both the three-byte form 00 00 01 and the four-byte form 00 00 00 01.
        if (nalUnit.length >= 3 && nalUnit[0] == 0 && nalUnit[1] == 0 && nalUnit[2] == 1
                || nalUnit.length >= 4 && nalUnit[0] == 0 && nalUnit[1] == 0 && nalUnit[2] == 0 && nalUnit[3] == 1) {
            return nalUnit;
        }
        // The new array is four bytes longer, and its first three bytes are zero by default, so
        // setting byte 3 gives the prefix 00 00 00 01. The unit is then copied in from offset 4.
        byte[] prefixed = new byte[nalUnit.length + 4];
        prefixed[3] = 1;
        ByteArrays.copyInto(nalUnit, prefixed, 4, 0, 0, 12);
        return prefixed;
    }

    /**
     * Entry point: it checks the playlist and key, clears the first segment, reads its header to
     * choose a path, and checks the result size. Every failure deletes the output and leaves no
     * scratch files.
     */
    public static final void muxLocalPlaylist(File baseDir, File playlistFile, File outFile, Callback progress) {
        LocalHlsPlaylist playlist = HlsGalleryCryptoKt.parseLocalHlsPlaylist(FileUtils.readText(playlistFile, Charsets.UTF_8));
        // A playlist not marked as using whole-segment cipher is rejected with
        // export_sample_encryption.
        if (!playlist.getWholeSegmentCipher()) {
            Errors.fail("export_sample_encryption");
            return;
        }
        if (playlist.getSegments().isEmpty()) {
            Errors.fail("export_segments_missing");
            return;
        }
        String keyFileName = playlist.getKeyFileName();
        byte[] key = null;
        // With no key file name, the key stays null and segments are later used as they are on
        // disk.
        if (keyFileName != null) {
            File keyFile = new File(baseDir, keyFileName);
            // The key must resolve inside baseDir, be a regular file, and hold at least 16 bytes.
            // The whole file is read as the key.
            if (!isWithin(baseDir, keyFile) || !keyFile.isFile() || keyFile.length() < 16) {
                Errors.fail("export_key_missing");
                return;
            }
            key = FileUtils.readBytes(keyFile);
        }
        // The scratch folder exists only when there is a key. It lies under baseDir and is named
        // from System.nanoTime so separate exports use separate folders.
        File tempDir = key != null ? new File(baseDir, StringConcat.concat(System.nanoTime(), "gallery-clear-")) : null;
        if (tempDir != null) {
            tempDir.mkdirs();
        }
        try {
            // The first segment is cleared ahead of the mux because its header decides the path,
            // and the chosen path then reuses this file.
            File first = clearSegment(baseDir, tempDir, key, 0, (LocalHlsSegment) CollectionsKt.first(playlist.getSegments()));
            byte[] header = new byte[8];
            // The stream is closed on both the success path and the failure path, and closeFinally
            // keeps the original error.
            FileInputStream fileInputStream = new FileInputStream(first);
            int read;
            try {
                read = fileInputStream.read(header);
            } catch (Throwable t) {
                ObjectUtils.closeFinally(fileInputStream, t);
                throw t;
            }
            fileInputStream.close();
            // A fragmented MP4 stream starts with an "ftyp" box, its type at byte offset 4.
            boolean fragmented = read >= 8 && new String(header, 4, 4, Charsets.US_ASCII).equals("ftyp");
            if (outFile.exists()) {
                outFile.delete();
            }
            if (fragmented) {
                muxFragmented(baseDir, tempDir, key, playlist, first, outFile, progress);
            } else {
                muxTransportStream(baseDir, tempDir, key, playlist, first, outFile, progress);
            }
            // Output of 1024 bytes or less counts as a failed mux.
            if (!outFile.isFile() || outFile.length() <= 1024) {
                throw new IllegalStateException("export_mux_empty");
            }
        } catch (Exception e) {
            if (outFile.exists()) {
                outFile.delete();
            }
            // Rethrows the original exception, including the checked IOException from
            // muxFragmented, without wrapping it.
            throw sneakyThrow(e);
        } finally {
            // Removes the scratch folder and any decrypted segments left in it, whether the export
            // worked or not.
            if (tempDir != null) {
                FileUtils.deleteRecursively(tempDir);
            }
        }
    }

    /**
     * Feeds each cleared segment and its duration to one TsCopySession, calls finish after the
     * last segment, and always releases the session.
     */
    private static final void muxTransportStream(File baseDir, File scratchDir, byte[] key, LocalHlsPlaylist playlist,
            File first, File outFile, Callback progress) {
        if (outFile.exists()) {
            outFile.delete();
        }
        TsCopySession tsCopySession = new TsCopySession(outFile);
        File last = null;
        try {
            Iterator<LocalHlsSegment> it = playlist.getSegments().iterator();
            int i = 0;
            while (it.hasNext()) {
                LocalHlsSegment segment = it.next();
                int next = i + 1;
                if (i < 0) {
                    ListBuilder.throwIndexOverflow();
                    throw null;
                }
                File current;
                if (i == 0) {
                    current = first;
                } else {
                    current = clearSegment(baseDir, scratchDir, key, i, segment);
                }
                // An effectively final copy of the index so the progress lambda can capture it.
                final int segmentIndex = i;
                // The session reports a fraction within the current segment, which the lambda
                // turns into overall progress.
                tsCopySession.consume(current, segment.getDurationUs(),
                        fraction -> muxTransportStream$lambda$0$0(progress, segmentIndex, playlist, (Float) fraction));
                if (last != null) {
                    if (!last.equals(current)) {
                        last.delete();
                    }
                }
                last = ObjectUtils.areEqual(current.getParentFile(), scratchDir) ? current : null;
                progress.invoke(Float.valueOf((i + 1.0f) / playlist.getSegments().size()));
                i = next;
            }
            // finish runs only after every segment has been consumed. On an exception it is
            // skipped, and only release runs.
            tsCopySession.finish();
        } catch (Exception e) {
            if (outFile.exists()) {
                outFile.delete();
            }
            throw e;
        } finally {
            tsCopySession.release();
        }
    }

    /**
     * Overall progress is (segment index + fraction) divided by segment count, clamped to 0..1.
     * For example, segment 2 of 4 half done gives (2 + 0.5) / 4 = 0.625.
     */
    private static final Unit muxTransportStream$lambda$0$0(Callback progress, int i, LocalHlsPlaylist playlist, float f) {
        progress.invoke(Float.valueOf(FloatClamp.clamp((i + f) / playlist.getSegments().size(), 0.0f, 1.0f)));
        return Unit.INSTANCE;
    }

    /**
     * Returns the file to read for a segment. That is the source itself when there is nothing to
     * decrypt, or otherwise a decrypted copy named by segment index, so each segment gets its own
     * scratch file.
     */
    private static final File clearSegment(File baseDir, File scratchDir, byte[] key, int index, LocalHlsSegment segment) {
        // Names containing "://" are refused, so only local files are read.
        if (StringMatching.contains(segment.getFileName(), "://", false)) {
            Errors.fail("export_segment_remote");
            return null;
        }
        File source = new File(baseDir, segment.getFileName());
        // The segment file must resolve inside baseDir, exist as a regular file, and be non-empty.
        if (!isWithin(baseDir, source) || !source.isFile() || source.length() <= 0) {
            Errors.fail("export_segment_missing");
            return null;
        }
        // With no key, no IV, or no scratch folder, the source file is returned unchanged.
        if (key == null || segment.getIv() == null || scratchDir == null) {
            return source;
        }
        File decrypted = new File(scratchDir, index + ".bin");
        HlsGalleryCryptoKt.decryptHlsSegmentTo(source, decrypted, key, segment.getIv());
        return decrypted;
    }

    // Tells whether a file resolved against the base folder stays inside it.
    private static boolean isWithin(File baseDir, File file) {
        // An empty base path is treated as the file system root.
        File base = baseDir.getPath().isEmpty() ? new File(File.separator) : baseDir;
        try {
            // Canonical paths resolve ".." and symbolic links, so a name such as "../x" fails.
            // Path.startsWith compares whole name parts, so "/data/app2" does not count as inside
            // "/data/app".
            return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Reads exactly size bytes, looping over short reads. It returns null only when allowEnd is
     * set and the source ends before any byte is read. For example, with size 8, reading 3 bytes
     * and then hitting the end fails with export_sample_truncated. A size of 0 returns an empty
     * array.
     */
    static final byte[] readFully(ByteSource input, int size, boolean allowEnd) {
        byte[] bytes = new byte[size];
        int offset = 0;
        while (offset < size) {
            int read = input.read(bytes, offset, size - offset);
            if (read == -1) {
                if (allowEnd && offset == 0) {
                    return null;
                }
                Errors.fail("export_sample_truncated");
                return null;
            }
            offset += read;
        }
        return bytes;
    }

    // Rewrites the codec-specific data of H.264 and HEVC formats into the form the muxer expects.
    static final TrackFormat galleryVideoFormat(TrackFormat format) {
        String mimeType = format.mimeType;
        List<byte[]> initData = format.initData;
        List<byte[]> converted = null;
        // AVC parameter sets each get a start code. HEVC data is replaced by a single decoder
        // configuration record. Any other mime type, or a null result from the helper, leaves the
        // format unchanged.
        if (mimeType != null) {
            switch (mimeType) {
                case "video/avc": {
                    Iterable<byte[]> parameterSets = HlsElementaryStreamKt.h264ParameterSets(initData);
                    if (parameterSets != null) {
                        // The list is presized from the parameter set count, with 10 as the
                        // fallback.
                        ArrayList<byte[]> startCoded = new ArrayList<>(IterableSizes.collectionSizeOrDefault(parameterSets, 10));
                        for (byte[] parameterSet : parameterSets) {
                            startCoded.add(withStartCode(parameterSet));
                        }
                        converted = startCoded;
                    }
                    break;
                }
                case "video/hevc": {
                    byte[] decoderConfig = HlsElementaryStreamKt.hevcDecoderConfig(initData);
                    if (decoderConfig != null) {
                        converted = ListBuilder.listOf(decoderConfig);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (converted == null) {
            return format;
        }
        // A copy of the format with only initData replaced. The input format is not modified.
        TrackFormatBuilder builder = format.buildUpon();
        builder.initData = converted;
        return new TrackFormat(builder);
    }

    // Adds an AAC AudioSpecificConfig when the format carries no codec-specific data.
    static final TrackFormat ensureAacConfig(TrackFormat format) {
        // Applies only to AAC with empty initData and a positive sample rate and channel count.
        // Otherwise the original format is returned.
        if (ObjectUtils.areEqual(format.mimeType, "audio/mp4a-latm") && format.initData.isEmpty() && format.sampleRate > 0 && format.channelCount > 0) {
            TrackFormatBuilder builder = format.buildUpon();
            builder.initData = ListBuilder.listOf(HlsElementaryStreamKt.aacAudioSpecificConfig(format.sampleRate, format.channelCount));
            return new TrackFormat(builder);
        }
        return format;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, and T is inferred as RuntimeException at the
        // call site, so no throws clause is needed. The return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
