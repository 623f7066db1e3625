/*
 * Rewrites zero padding inside MP4 sample entries in place, so that a run of zero bytes after a
 * codec configuration box becomes one "free" box. normalizeBoxes walks sibling boxes and descends
 * through the container path down to stsd, then into each known video or audio sample entry.
 * normalizeSampleEntryChildren then walks that entry's child boxes, and isValidSuffix decides
 * where real boxes start again. The array length never changes; only bytes that were zero are
 * overwritten.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.ArrayCopies;
import com.jp.bootstrap.internal.FloatClamp;
import com.jp.bootstrap.internal.IntSpanIterator;
import com.jp.bootstrap.internal.SetFactory;
import com.jp.bootstrap.internal.SteppedIntSpan;
import com.jp.bootstrap.internal.ljqaabm;

import java.util.Iterator;

public final class Mp4SampleEntryPaddingKt {
   public static final void normalizeMp4SampleEntryPadding(byte[] bytes) {
      normalizeBoxes(bytes, 0, bytes.length, 0);
   }

   private static final void normalizeBoxes(byte[] bytes, int start, int end, int depth) {
      // Nesting deeper than eight levels is left untouched, which bounds recursion on crafted
      // input.
      if (depth > 8) {
         return;
      } else {
         int boxEnd;
         for(int offset = start; offset + 8 <= end; offset = boxEnd) {
            long size = mp4U32(bytes, offset);
            // Sizes below 8 stop the walk, so the special values 0 and 1 are never followed, and
            // neither is a box that runs past its parent.
            if (size < 8L || size > end - offset) {
               break;
            }

            // This int cast cannot overflow, because size has just been checked against end -
            // offset.
            boxEnd = (int)size + offset;
            int bodyStart = offset + 8;
            String type = mp4Type(bytes, offset + 4);
            switch (type) {
               case "mdia":
               case "minf":
               case "moov":
               case "stbl":
               case "trak":
                  normalizeBoxes(bytes, bodyStart, boxEnd, depth + 1);
                  break;
               case "stsd":
                  // Entries start after version, flags and entry count.
                  if (offset + 16 <= boxEnd) {
                     normalizeBoxes(bytes, offset + 16, boxEnd, depth + 1);
                  }
                  break;
               case "avc1":
               case "avc3":
               case "hvc1":
               case "hev1":
               case "vp09":
               case "av01":
                  // Child boxes follow the fixed visual sample entry fields.
                  normalizeSampleEntryChildren(bytes, offset + 86, boxEnd);
                  break;
               case "mp4a":
               case "ac-3":
               case "ec-3":
               case "Opus":
               case "fLaC":
                  // Child boxes follow the fixed audio sample entry fields; only version 0 is handled.
                  if (offset + 36 <= boxEnd && bytes[offset + 16] == 0 && bytes[offset + 17] == 0) {
                     normalizeSampleEntryChildren(bytes, offset + 36, boxEnd);
                  }
                  break;
               default:
                  break;
            }
         }

      }
   }

   /**
    * Only the first zero-size child that follows a codec config box is handled, and the method
    * returns right after rewriting it. A zero size seen before any config box fails the size check
    * and ends the walk unchanged.
    */
   private static final void normalizeSampleEntryChildren(byte[] bytes, int start, int end) {
      boolean sawCodecConfig = false;
      int offset = start;

      while(offset + 8 <= end) {
         long size = mp4U32(bytes, offset);
         if (size == 0L && sawCodecConfig) {
            // Zero padding after the codec config: find where valid boxes resume, if anywhere.
            int scan = offset + 8;
            // The scan moves forward one byte at a time, but only while the byte just behind it is
            // zero. This stops at the first position from which well-formed boxes reach exactly to
            // end.
            while(scan + 8 <= end && bytes[scan - 1] == 0 && !isValidSuffix(bytes, scan, end)) {
               ++scan;
            }

            // For example, 12 zero bytes followed by a 16-byte box that ends at end: the scan
            // stops at offset + 12, and end shrinks to that point.
            if (scan + 8 <= end && isValidSuffix(bytes, scan, end)) {
               end = scan;
            } else {
               // If no valid suffix exists, everything up to the parent's end must be zero, or
               // nothing is changed.
               Iterable range = (Iterable)FloatClamp.exclusiveRange(offset, end);
               Iterator iterator = range.iterator();

               while(iterator.hasNext()) {
                  if (bytes[((IntSpanIterator)iterator).nextInt()] != 0) {
                     return;
                  }
               }
            }

            Iterable paddingRange = (Iterable)FloatClamp.exclusiveRange(offset, end);
            Iterator paddingIterator = paddingRange.iterator();

            while(paddingIterator.hasNext()) {
               if (bytes[((IntSpanIterator)paddingIterator).nextInt()] != 0) {
                  return;
               }
            }

            // Turn the zero padding into a "free" box covering it.
            int paddingLength = end - offset;

            for(int index = 0; index < 4; ++index) {
               // Writes the length big-endian. A length of 12 gives the bytes 0, 0, 0, 12.
               bytes[offset + index] = (byte)(paddingLength >>> 24 - index * 8);
            }

            byte[] freeType = "free".getBytes(ljqaabm.bnqkps);
            // The type is placed straight after the four size bytes just written.
            ArrayCopies.copyIntoWithDefaults(freeType, bytes, offset + 4, 0, 0, 12);
            return;
         }

         if (size < 8L || size > end - offset) {
            break;
         }

         if (SetFactory.of(new String[]{"avcC", "hvcC", "av1C", "vpcC", "esds", "dac3", "dec3", "dOps", "dfLa"})
               .contains(mp4Type(bytes, offset + 4))) {
            sawCodecConfig = true;
         }

         offset += (int)size;
      }

   }

   /**
    * Returns true only if boxes with sizes of at least 8 and printable ASCII type bytes tile the
    * range exactly. An empty range counts as valid.
    */
   private static final boolean isValidSuffix(byte[] bytes, int start, int end) {
      int offset;
      int nextOffset;
      for(offset = start; offset + 8 <= end; offset = nextOffset) {
         long size = mp4U32(bytes, offset);
         if (size < 8L || size > end - offset) {
            return false;
         }

         Iterable typeRange = (Iterable)FloatClamp.exclusiveRange(offset + 4, offset + 8);
         Iterator iterator = typeRange.iterator();

         while(iterator.hasNext()) {
            int character = bytes[((IntSpanIterator)iterator).nextInt()] & 255;
            if (!(32 <= character && character < 127)) {
               return false;
            }
         }

         nextOffset = offset + (int)size;
      }

      if (offset == end) {
         return true;
      } else {
         return false;
      }
   }

   static final long mp4U32(byte[] bytes, int offset) {
      Iterator iterator = (new SteppedIntSpan(0, 3, 1)).iterator();

      long value;
      // Each byte is masked to unsigned and shifted in most-significant first, so the result is
      // never negative.
      for(value = 0L; iterator.hasNext(); value = value << 8 | (long)bytes[((IntSpanIterator)iterator).nextInt() + offset] & 255L) {
         ;
      }

      return value;
   }

   static final String mp4Type(byte[] bytes, int offset) {
      return new String(bytes, offset, 4, ljqaabm.bnqkps);
   }
}
