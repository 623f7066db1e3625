/*
 * Feeds a file through the extractor and copies the samples it reports to the muxer without
 * re-encoding them. consume runs the read loop. The extractor calls track() to get one SampleSink
 * per track id, and each sink buffers bytes and cuts out a QueuedSample on every sampleMetadata
 * call. After the loop, commit opens the muxer tracks once, sorts the queued samples into video
 * and audio, places their timestamps and writes them. Track indices, formats and cursor outlive
 * each consume call, so several files can be appended in turn before finish and then release.
 */
package com.jp.runtime.download

import android.net.Uri
import com.jp.bootstrap.internal.aahqgpj
import com.jp.bootstrap.internal.ampko
import com.jp.bootstrap.internal.byym
import com.jp.bootstrap.internal.eggxduydnb
import com.jp.bootstrap.internal.epjnrv
import com.jp.bootstrap.internal.fzuryqwx
import com.jp.bootstrap.internal.g41
import com.jp.bootstrap.internal.h41
import com.jp.bootstrap.internal.lk0
import com.jp.bootstrap.internal.m31
import com.jp.bootstrap.internal.mimesj
import com.jp.bootstrap.internal.mw0
import com.jp.bootstrap.internal.np
import com.jp.bootstrap.internal.pbkhvitpny
import com.jp.bootstrap.internal.rz
import com.jp.bootstrap.internal.tfxnvgjr
import com.jp.bootstrap.internal.x61
import com.jp.bootstrap.internal.x7
import com.jp.bootstrap.internal.xylfjuixqjd
import com.jp.bootstrap.internal.zgawz
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Collections

/**
 * Copies the samples of a downloaded transport-stream file into an MP4 muxer without re-encoding them.
 */
internal class TsCopySession(file: File) : aahqgpj {

    /**
     * The muxer writes through this stream, so release closes it only after the muxer.
     */
    private val stream = FileOutputStream(file)
    private val muxer = np(tfxnvgjr(stream))
    /**
     * Keyed by extractor track id and cleared at the start of each consume, so every file gets
     * fresh sinks.
     */
    private val outputs = LinkedHashMap<Int, SampleSink>()

    /**
     * Stays -1 until openTracks adds the track; writeTrack skips a track whose index is below
     * zero.
     */
    private var videoTrack = -1
    private var audioTrack = -1
    /**
     * Set by SampleSink.format and read once, when openTracks first runs.
     */
    private var videoFormat: mimesj? = null
    private var audioFormat: mimesj? = null
    private var started = false
    /**
     * Set only when finish has closed the muxer, so release does not close it twice.
     */
    private var finished = false
    /**
     * Counts samples actually written; finish relies on it to tell an empty output from a real
     * one.
     */
    private var sampleCount = 0

    /** Timeline position carried from one commit to the next by [placeSegmentTracks]. */
    private var cursor = 0L

    /**
     * Parses the whole file, reporting read progress, then writes its samples to the muxer.
     */
    fun consume(file: File, targetUs: Long, progress: (Float) -> Unit = { }) {
        // Sinks from an earlier file were already drained by its commit.
        outputs.clear()
        val extractor = x61(2, 1, mw0.swvptvwqpzu, m31(0L), eggxduydnb(0))
        val source = byym(false)
        try {
            val uri = Uri.fromFile(file)
            val total = source.open(epjnrv(uri))
            // Registers this session as the receiver of the extractor's track() calls.
            extractor.sojqti(this)
            // The reader starts at byte 0 and ends at the length returned by open.
            var position = pbkhvitpny(source, 0L, total)
            val seek = fzuryqwx()
            var retries = 0
            var rescans = 0
            var advanced = 0L
            while (true) {
                val before = position.ixlvwfg
                // Result 0 means keep reading, 1 means reopen at the requested offset, and
                // anything else ends the loop.
                when (extractor.bnqkps(position, seek)) {
                    0 -> {
                        val after = position.ixlvwfg
                        // Progress follows the bytes read and is reported at most every 64 KiB.
                        if (total > 0 && after - advanced >= (1 shl 16)) {
                            // For example, with 1,000,000 bytes total, the first report comes at
                            // 65,536 bytes read, as about 0.066.
                            progress.invoke((after.toFloat() / total).coerceIn(0f, 1f))
                            advanced = after
                        }
                        // A call that reads nothing counts toward a stall; 64 such calls in a row
                        // throw, and any forward progress resets the count.
                        if (after == before) {
                            if (++retries >= 64) throw IllegalStateException("export_ts_stalled")
                        } else {
                            retries = 0
                        }
                    }
                    1 -> {
                        // Reopen the source at the position the extractor asked for; bounded so it cannot loop forever.
                        if (++rescans > 8) throw IllegalStateException("export_ts_seek")
                        source.close()
                        x7.ilkuz(uri, "The uri must be set.")
                        val length = source.open(epjnrv(uri, 0L, 1, null, Collections.emptyMap(), seek.sojqti, -1L, null, 0))
                        // An unknown length (-1) leaves the end open; otherwise the end is the
                        // seek offset plus the reopened length.
                        position = pbkhvitpny(source, seek.sojqti, if (length == -1L) -1L else seek.sojqti + length)
                    }
                    else -> break
                }
            }
            // Runs only once the loop ends normally; if the loop throws, queued samples are never
            // written.
            commit(targetUs)
        } finally {
            // Close errors are dropped so they cannot replace an exception thrown by the loop.
            runCatching { source.close() }
        }
    }

    fun finish() {
        // The muxer is closed only when tracks were opened and at least one sample was written.
        if (started && sampleCount > 0) {
            muxer.close()
            finished = true
            return
        }
        ampko.xxenp("export_mux_empty")
    }

    fun release() {
        if (!finished) runCatching { muxer.close() }
        runCatching { stream.close() }
    }

    override fun track(trackId: Int, type: Int): h41 {
        // Repeated calls with the same id return the existing sink, which keeps the type from the
        // first call.
        return outputs.getOrPut(trackId) { SampleSink(type) }
    }

    override fun seekMap(map: lk0) = Unit

    override fun endTracks() = Unit

    /**
     * Collects the queued samples of all tracks, places their timestamps and writes them to the muxer.
     */
    private fun commit(targetUs: Long) {
        // If neither track can be added, started stays false and the next commit tries again.
        if (!started) openTracks()
        val video = ArrayList<QueuedSample>()
        val audio = ArrayList<QueuedSample>()
        // Draining empties each sink's queue, so no sample is written twice.
        for (sink in outputs.values) sink.drain(video, audio)
        val videoUs = LongArray(video.size) { video[it].timeUs }
        val audioUs = LongArray(audio.size) { audio[it].timeUs }
        // The sample arrays are passed in order, so writeTrack can use the same index into the
        // returned arrays.
        val shifted = placeSegmentTracks(videoUs, audioUs, cursor, targetUs)
        // Carries the timeline on, so the next file's samples follow this file's.
        cursor = shifted.nextCursor
        writeTrack(video, videoTrack, shifted.video)
        writeTrack(audio, audioTrack, shifted.audio)
    }

    private fun openTracks() {
        val video = videoFormat?.let { galleryVideoFormat(it) }
        val audio = audioFormat?.let { ensureAacConfig(it) }
        if (video != null) videoTrack = muxer.swvptvwqpzu(video)
        if (audio != null) audioTrack = muxer.swvptvwqpzu(audio)
        // With neither track added, nothing can be written, so failure is reported and started is
        // left false.
        if (videoTrack < 0 && audioTrack < 0) {
            ampko.xxenp("export_tracks_missing")
            return
        }
        started = true
    }

    private fun writeTrack(tracked: List<QueuedSample>, index: Int, times: LongArray) {
        if (index < 0 || tracked.isEmpty()) return
        tracked.forEachIndexed { i, sample ->
            val bytes = when {
                sample.mime.startsWith("video/") -> asAnnexB(sample.bytes)
                // MP4 stores AAC as a bare raw frame plus an ASC in the format, not as an ADTS frame.
                sample.mime == "audio/mp4a-latm" -> stripAdtsHeader(sample.bytes)
                else -> sample.bytes
            }
            // Empty samples are skipped and not counted in sampleCount.
            if (bytes.isEmpty()) return@forEachIndexed
            muxer.tqro(
                index,
                ByteBuffer.wrap(bytes),
                zgawz(bytes.size, if ((sample.flags and 1) != 0) 1 else 0, times[i]),
            )
            sampleCount++
        }
    }

    inner class SampleSink(private val type: Int) : h41 {
        /**
         * Collects sample bytes between sampleMetadata calls; part of it may belong to a later
         * sample.
         */
        private val pending = ByteArrayOutputStream()
        private var sampleMime = ""
        private val queued = ArrayList<QueuedSample>()

        override fun durationUs(durationUs: Long) = Unit

        /**
         * Before the tracks start, a stored format is replaced only when the new one has a
         * non-empty mpocyjbhyff and the stored one's is empty. After start, only sampleMime
         * changes, because muxer tracks are fixed.
         */
        override fun format(format: mimesj) {
            val mime = format.ixlvwfg ?: return
            val current = when {
                mime.startsWith("video/") -> videoFormat
                mime.startsWith("audio/") -> audioFormat
                else -> return
            }
            if (current != null) {
                if (started) {
                    sampleMime = mime
                    return
                }
                if (format.mpocyjbhyff.isEmpty() || current.mpocyjbhyff.isNotEmpty()) {
                    sampleMime = mime
                    return
                }
            }
            if (mime.startsWith("video/")) videoFormat = format else audioFormat = format
            sampleMime = mime
        }

        override fun sampleData(input: xylfjuixqjd, length: Int, allowEndOfStream: Boolean, sampleDataPart: Int): Int {
            // Bytes for any part other than 0 are still read from the input but thrown away.
            val data = readFully(input, length, allowEndOfStream) ?: return -1
            if (sampleDataPart == 0) pending.write(data)
            return length
        }

        override fun sampleData(input: xylfjuixqjd, length: Int, allowEndOfStream: Boolean): Int {
            return sampleData(input, length, allowEndOfStream, 0)
        }

        override fun sampleData(input: rz, length: Int, sampleDataPart: Int) {
            val data = ByteArray(length)
            input.clpdsucwv(0, data, length)
            if (sampleDataPart == 0) pending.write(data)
        }

        override fun sampleData(input: rz, length: Int) {
            sampleData(input, length, 0)
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: g41?) {
            if (cryptoData != null) {
                ampko.xxenp("export_encrypted_sample")
                return
            }
            // The sample is the size bytes ending offset bytes before the buffer's end. For
            // example, with 1,000 bytes, offset 200 and size 300, end is 800 and start is 500.
            // Bytes 0 to 499 are dropped, and the last 200 go back into pending.
            val bytes = pending.toByteArray()
            pending.reset()
            val end = (bytes.size - offset).coerceIn(0, bytes.size)
            val start = (end - size).coerceAtLeast(0)
            if (end > start) {
                queued.add(
                    QueuedSample(
                        type = type,
                        timeUs = timeUs,
                        flags = flags,
                        bytes = bytes.copyOfRange(start, end),
                        mime = sampleMime.ifBlank {
                            when (type) {
                                1 -> audioFormat?.ixlvwfg.orEmpty()
                                2 -> videoFormat?.ixlvwfg.orEmpty()
                                else -> ""
                            }
                        },
                    ),
                )
            }
            if (end < bytes.size) pending.write(bytes, end, bytes.size - end)
        }

        fun drain(video: MutableList<QueuedSample>, audio: MutableList<QueuedSample>) {
            for (sample in queued) {
                // Samples whose type is neither 1 nor 2 are dropped here.
                when (sample.type) {
                    1 -> audio.add(sample)
                    2 -> video.add(sample)
                }
            }
            queued.clear()
        }
    }
}
