/*
 * Reads an ADTS audio stream. sniff confirms the format by stepping over leading ID3 tags and
 * looking for back-to-back ADTS frames, init builds the track through the stream reader, and read
 * feeds the input to that reader in 2048-byte chunks. init must run before read so that the output
 * sink is set. The first read also publishes an unseekable seek map, and seek resets the reader
 * and stores the time that the next read uses as the first sample time.
 */
package com.jp.runtime.shell.internal;

import java.util.List;
import java.util.Objects;

public final class AdtsExtractor implements StreamExtractor {
   public ExtractorSink output;
   public long firstSampleTimestampUs;
   public boolean startedPacket;
   public boolean hasOutputSeekMap;
   public final AdtsStreamReader reader;
   public final ParsableBuffer packetBuffer;
   /**
    * Byte offset where audio starts after the tags, recorded by the first sniff only; -1 means
    * sniff has not run.
    */
   public long firstFramePosition = -1L;
   /**
    * Ten bytes hold a tag header and also serve as scratch for frame headers during sniff.
    */
   public final ParsableBuffer scratch = new ParsableBuffer(10);
   public final BitReader scratchBits;

   public AdtsExtractor(int flags) {
      this.reader = new AdtsStreamReader(true, null, 0, "audio/mp4a-latm");
      this.packetBuffer = new ParsableBuffer(2048);
      byte[] bArr = this.scratch.data;
      this.scratchBits = new BitReader(bArr, bArr.length);
   }

   @Override
   public final StreamExtractor getUnwrappedExtractor() {
      return this;
   }

   @Override
   public final void init(ExtractorSink output) {
      this.output = output;
      TrackIdGenerator idGenerator = new TrackIdGenerator(0, 1);
      this.reader.createTracks(output, idGenerator);
      output.endTracks();
   }

   @Override
   public final int read(InputSource input, PositionHolder positionHolder) throws InputException, StreamException, BufferException, ExtractionException, FormatException, DataException, PayloadException {
      // Fails at once if init has not supplied the output sink.
      Objects.requireNonNull(this.output);
      input.ensureOpen();
      ParsableBuffer buffer = this.packetBuffer;
      int bytesRead = input.read(buffer.data, 0, 2048);
      // At end of input the seek map is still published first, so the sink gets one even for an
      // empty stream.
      boolean z = bytesRead == -1;
      if (!this.hasOutputSeekMap) {
         this.output.seekMap(new UnseekableSeekMap(-9223372036854775807L));
         this.hasOutputSeekMap = true;
      }
      if (z) {
         return -1;
      }
      buffer.setPosition(0);
      // The limit stops the reader from consuming stale bytes left over from an earlier, longer
      // chunk.
      buffer.setLimit(bytesRead);
      if (!this.startedPacket) {
         // Only the first chunk after construction or a seek sets the reader clock; later chunks
         // continue the reader's own timing.
         this.reader.timeUs = this.firstSampleTimestampUs;
         this.startedPacket = true;
      }
      this.reader.consume(buffer);
      // 0 tells the caller to keep reading.
      return 0;
   }

   @Override
   public final void release() {
   }

   @Override
   public final void seek(long position, long timeUs) {
      this.startedPacket = false;
      this.reader.seek();
      this.firstSampleTimestampUs = timeUs;
   }

   @Override
   public final boolean sniff(InputSource input) {
      ParsableBuffer scratch;
      int startPosition = 0;
      // Skip any leading ID3 tags
      while (true) {
         scratch = this.scratch;
         input.peekFully(scratch.data, 0, 10);
         scratch.setPosition(0);
         if (scratch.readUnsignedInt24() != 4801587) {
            break;
         }
         scratch.skipBytes(3);
         int tagLength = scratch.readSynchSafeInt();
         // Each tag adds its synchsafe size plus its 10-byte header, e.g. one tag of size 100
         // moves the start to 110.
         startPosition += tagLength + 10;
         input.advancePeek(tagLength);
      }
      // The peek is rewound and moved to the first byte after all tags, so the frame scan starts
      // there.
      input.resetPeek();
      input.advancePeek(startPosition);
      if (this.firstFramePosition == -1L) {
         this.firstFramePosition = startPosition;
      }
      int validFrames = 0;
      int totalFrameSize = 0;
      int position = startPosition;
      do {
         byte[] bArr = scratch.data;
         DefaultInputSource source = (DefaultInputSource) input;
         source.peekInto(bArr, 0, 2, false);
         scratch.setPosition(0);
         // ADTS sync word
         if ((scratch.readUnsignedShort() & 0xfff6) == 65520) {
            // The check uses only the frames before the current one: with 50-byte frames the count
            // reaches 4 at 150 bytes, so true comes at the fifth sync word, with 200 bytes behind
            // it.
            if (++validFrames >= 4 && totalFrameSize > 188) {
               return true;
            }
            source.peekInto(scratch.data, 0, 4, false);
            BitReader bits = new BitReader(scratch.data, scratch.data.length);
            bits.skipBits(14);
            // Six header bytes have been peeked (two, then four), so skipping frameSize minus 6
            // lands where the next frame's sync word should be.
            int frameSize = bits.readBits(13);
            if (frameSize > 6) {
               source.skipPeek(frameSize - 6, false);
               totalFrameSize += frameSize;
               continue;
            }
            // A length of 6 or less cannot hold a frame, so it is handled like a missing sync
            // word.
            position++;
            // Rewinding and skipping position bytes retries one byte further on, and the counts
            // reset because frames must be consecutive.
            source.peekPosition = 0;
            source.skipPeek(position, false);
         } else {
            position++;
            source.peekPosition = 0;
            source.skipPeek(position, false);
         }
         validFrames = 0;
         totalFrameSize = 0;
      } while (position - startPosition < 8192);
      return false;
   }

   @Override
   public final List getSniffFailureDetails() {
      DefaultMediaTimeline defaultMediaTimeline = MediaMetadataDefaults.DEFAULT_TIMELINE;
      return EmptyTrackList.EMPTY;
   }
}
