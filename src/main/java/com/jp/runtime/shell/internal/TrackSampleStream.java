/*
 * Reads samples for one track group of a SampleQueueHost through an index into the host's sample
 * queues. bindSampleQueue runs first and either claims the group's queue or records a negative
 * marker: -1 unbound, -2 unbindable, -3 optional group without a queue. The read, readiness, error
 * and skip methods all branch on that marker. A bound stream works on its queue, while the read
 * path also trims the host's shared media chunk list and posts format changes to the host's event
 * dispatcher.
 */
package com.jp.runtime.shell.internal;

import java.util.ArrayList;
import java.util.Iterator;

public final class TrackSampleStream implements q52 {
    /**
     * Holds either a queue index into owner.sampleQueues or one of the markers -1, -2 or -3.
     */
    public int boundIndex;
    public final int groupIndex;
    public final SampleQueueHost owner;

    public TrackSampleStream(SampleQueueHost sampleQueueHost, int groupIndex) {
        this.owner = sampleQueueHost;
        this.groupIndex = groupIndex;
        // -1 means not yet bound; bindSampleQueue passes the test for this value to op1.d before
        // binding.
        this.boundIndex = -1;
    }

    // Binds this stream to a sample queue: -3 marks an optional track group, -2 a group that cannot be bound.
    public final void bindSampleQueue() {
        op1.d(this.boundIndex == -1);
        SampleQueueHost sampleQueueHost = this.owner;
        sampleQueueHost.assertPrepared();
        // getClass() is used as a null check, throwing NullPointerException when the mapping array
        // is absent.
        sampleQueueHost.trackGroupToQueueIndex.getClass();
        int[] queueIndices = sampleQueueHost.trackGroupToQueueIndex;
        int groupIndex = this.groupIndex;
        int queueIndex = queueIndices[groupIndex];
        // -2 remains the result in two cases: a mapped queue that is already enabled, or an
        // unmapped group that is not among the optional groups.
        int result = -2;
        if (queueIndex == -1) {
            if (sampleQueueHost.optionalTrackGroups.contains(sampleQueueHost.trackGroups.get(groupIndex))) {
                result = -3;
            }
        } else {
            boolean[] enabled = sampleQueueHost.queueEnabled;
            // Claiming marks the queue enabled, so a later bind that maps to the same queue gets
            // -2 instead of sharing it.
            if (!enabled[queueIndex]) {
                enabled[queueIndex] = true;
                result = queueIndex;
            }
        }
        this.boundIndex = result;
    }

    public final boolean isBound() {
        int i = this.boundIndex;
        // Only queue indices count as bound; all three markers return false.
        return (i == -1 || i == -3 || i == -2) ? false : true;
    }

    // Returns -4 when a buffer was read, -5 when a format was read and -3 when nothing was read.
    @Override
    public final int g(am0 formatHolder, g00 buffer, int readFlags) {
        // An optional group never touches a queue: it calls buffer.a(4) and returns -4 as if a
        // buffer had been read.
        if (this.boundIndex == -3) {
            buffer.a(4);
            return -4;
        }
        if (isBound()) {
            int boundIndex = this.boundIndex;
            SampleQueueHost sampleQueueHost = this.owner;
            ArrayList chunks = sampleQueueHost.mediaChunks;
            // During a pending reset nothing is read, and the method falls through to return -3.
            if (!sampleQueueHost.isPendingReset()) {
                int chunkIndex = 0;
                if (!chunks.isEmpty()) {
                    // Drops leading chunks whose samples are no longer held by any enabled queue.
                    int discardCount = 0;
                    search:
                    while (discardCount < chunks.size() - 1) {
                        int uid = ((PendingSample) chunks.get(discardCount)).uid;
                        int length = sampleQueueHost.sampleQueues.length;
                        for (int queue = 0; queue < length; queue++) {
                            if (sampleQueueHost.queueEnabled[queue] && sampleQueueHost.sampleQueues[queue].peekChunkId() == uid) {
                                break search;
                            }
                        }
                        discardCount++;
                    }
                    // At least one chunk remains after the removal, so get(0) below always finds
                    // an element.
                    TimeUtils.removeRange(chunks, 0, discardCount);
                    LoadedChunk first = (PendingSample) chunks.get(0);
                    zl0 format = first.format;
                    // A format-changed event is posted only when the head chunk's format differs
                    // from lastFormat, but lastFormat is updated either way.
                    if (!format.equals(sampleQueueHost.lastFormat)) {
                        LoadEventDispatcher dispatcher = sampleQueueHost.eventDispatcher;
                        int trackType = sampleQueueHost.trackType;
                        int reason = first.selectionReason;
                        Object data = first.selectionData;
                        long startTimeUs = first.startTimeUs;
                        // The event carries the chunk's selection reason and data, with its start
                        // time converted through TimeUtils.toMillis.
                        LoadData loadData = new LoadData(1, trackType, format, reason, data, TimeUtils.toMillis(startTimeUs), -9223372036854775807L);
                        dispatcher.post(new FormatChangedTask(dispatcher, loadData));
                    }
                    sampleQueueHost.lastFormat = format;
                }
                // While the head chunk is not yet published, no read happens and the method
                // returns -3.
                if (chunks.isEmpty() || ((PendingSample) chunks.get(0)).isPublished()) {
                    int result = sampleQueueHost.sampleQueues[boundIndex].read(formatHolder, buffer, readFlags, sampleQueueHost.loadingFinished);
                    // On a format read (-5), the format in formatHolder.c is null-checked. For the
                    // primary queue only, it is then passed through format.d with the matching
                    // chunk's format before being stored back.
                    if (result == -5) {
                        zl0 format = (zl0) formatHolder.c;
                        format.getClass();
                        if (boundIndex == sampleQueueHost.primaryQueueIndex) {
                            int uid = IntCasts.checkedCast(sampleQueueHost.sampleQueues[boundIndex].peekChunkId());
                            // chunkIndex is still 0 here, so the scan covers the trimmed list from
                            // its head, looking for the uid that the bound queue peeks.
                            while (chunkIndex < chunks.size() && ((PendingSample) chunks.get(chunkIndex)).uid != uid) {
                                chunkIndex++;
                            }
                            zl0 trackFormat;
                            if (chunkIndex < chunks.size()) {
                                trackFormat = ((PendingSample) chunks.get(chunkIndex)).format;
                            } else {
                                // When no chunk matches, primaryTrackFormat is used instead, and
                                // getClass makes a null value throw here.
                                trackFormat = sampleQueueHost.primaryTrackFormat;
                                trackFormat.getClass();
                            }
                            format = format.d(trackFormat);
                        }
                        formatHolder.c = format;
                    }
                    return result;
                }
            }
        }
        return -3;
    }

    @Override
    public final boolean o() {
        // Mirrors the read method: -3 is always ready, a bound queue is ready only without a
        // pending reset and when isReady agrees given loadingFinished, and -1 and -2 report false.
        if (this.boundIndex == -3) {
            return true;
        }
        if (isBound()) {
            int i = this.boundIndex;
            SampleQueueHost sampleQueueHost = this.owner;
            if (!sampleQueueHost.isPendingReset() && sampleQueueHost.sampleQueues[i].isReady(sampleQueueHost.loadingFinished)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void t() {
        try {
            int i = this.boundIndex;
            SampleQueueHost sampleQueueHost = this.owner;
            // An unbindable group surfaces here as a QueueMappingException whose message is built
            // from the group's first format.
            if (i == -2) {
                sampleQueueHost.assertPrepared();
                String str = InternalUtils.concat("Unable to bind a sample queue to TrackGroup with MIME type ", sampleQueueHost.trackGroups.get(this.groupIndex).formats[0].o, ".");
                throw new QueueMappingException(str);
            }
            // Unbound and bound streams both rethrow host errors through maybeThrowError; the
            // optional marker -3 checks nothing at all.
            if (i == -1) {
                sampleQueueHost.maybeThrowError();
                return;
            }
            if (i != -3) {
                sampleQueueHost.maybeThrowError();
                SampleBuffer sampleBuffer = sampleQueueHost.sampleQueues[i];
                ContentSession session = sampleBuffer.session;
                // A session in state 1 has its error thrown. error() must then be non-null, which
                // getClass enforces.
                if (session != null && session.state() == 1) {
                    SessionException error = sampleBuffer.session.error();
                    error.getClass();
                    throw error;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final int v(long positionUs) {
        // Unbound streams, and any stream during a pending reset, skip nothing and return 0.
        if (isBound()) {
            int boundIndex = this.boundIndex;
            SampleQueueHost sampleQueueHost = this.owner;
            if (!sampleQueueHost.isPendingReset()) {
                SampleBuffer sampleBuffer = sampleQueueHost.sampleQueues[boundIndex];
                // skipCount computes the candidate count from positionUs and loadingFinished; the
                // count may then be lowered before skipping.
                int count = sampleBuffer.skipCount(positionUs, sampleQueueHost.loadingFinished);
                ArrayList chunks = sampleQueueHost.mediaChunks;
                PendingSample lastChunk = null;
                if (chunks == null) {
                    Iterator it = chunks.iterator();
                    while (it.hasNext()) {
                        lastChunk = (PendingSample) it.next();
                    }
                } else if (!chunks.isEmpty()) {
                    lastChunk = (PendingSample) chunks.get(chunks.size() - 1);
                }
                // While the last chunk is unpublished, the skip may not pass that chunk's first
                // sample for this queue. With read position 10 and firstSampleIndex 14, the count
                // is capped at 4 even if skipCount allowed 9.
                if (lastChunk != null && !lastChunk.isPublished()) {
                    int readPosition = sampleBuffer.readPosition();
                    count = Math.min(count, lastChunk.firstSampleIndex(boundIndex) - readPosition);
                }
                // The returned count is exactly the number passed to skip.
                sampleBuffer.skip(count);
                return count;
            }
        }
        return 0;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
