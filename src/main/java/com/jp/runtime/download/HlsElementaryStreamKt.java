/*
 * Converts raw HLS elementary-stream data into the forms a sample container needs: AAC config
 * bytes, ADTS-stripped audio frames, H.264/HEVC parameter-set records and length-prefixed video
 * samples. It also places a segment's video and audio timestamps on a common timeline. Everything
 * is static and stateless. startCodeLength finds start codes, annexBNals splits buffers into NAL
 * units with them, and nalUnits, avcDecoderConfiguration, h264ParameterSets, hevcDecoderConfig and
 * avccSample all build on that split. Timestamp placement chains earliestTime, shiftUnique,
 * latestOffset, trackEnd and typicalSampleDurationUs.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.ByteArrays;
import com.jp.bootstrap.internal.CollectionUtils;
import com.jp.bootstrap.internal.EmptyList;
import com.jp.bootstrap.internal.FloatClamp;
import com.jp.bootstrap.internal.IterableSizes;
import com.jp.bootstrap.internal.ListBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class HlsElementaryStreamKt {
    /**
     * Builds a two-byte AAC LC config from a rate-table index and a channel value. For example,
     * 48000 Hz is index 3, so the first byte is (3 >> 1) | 0x10 = 0x11 and the index's low bit 1
     * becomes the top bit of the second byte.
     */
    public static final byte[] aacAudioSpecificConfig(int sampleRateHz, int channelCount) {
        int[] iArr = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        int i4 = 0;
        while (true) {
            if (i4 >= 12) {
                i4 = -1;
                break;
            } else if (sampleRateHz == iArr[i4]) {
                break;
            } else {
                i4++;
            }
        }
        // Unknown sample rates fall back to index 4 (44100 Hz)
        int frequencyIndex = i4 < 0 ? 4 : i4;
        byte[] bArr = new byte[2];
        // Object type 2 (AAC LC) in the top five bits, then the frequency index and channel configuration
        bArr[0] = (byte) ((frequencyIndex >> 1) | 0x10);
        bArr[1] = (byte) ((frequencyIndex & 1) << 7 | (FloatClamp.bits(channelCount, 1, 7) << 3));
        return bArr;
    }

    /**
     * Splits an Annex B buffer at its start codes and returns the bytes between them, skipping
     * empty slices. It returns an empty list when no start code is found, so callers can treat the
     * input as one bare NAL unit. The loop only tests positions with at least four bytes left.
     */
    private static final List<byte[]> annexBNals(byte[] bArr) {
        List<Integer> arrayList = new ArrayList<>();
        int i = 0;
        while (i + 3 < bArr.length) {
            int startCodeLength = startCodeLength(bArr, i);
            if (startCodeLength == 0) {
                i++;
            } else {
                // The recorded offset is the first byte after the start code, so the start code
                // itself is never part of a unit.
                i += startCodeLength;
                arrayList.add(Integer.valueOf(i));
            }
        }
        if (arrayList.isEmpty()) {
            return EmptyList.EMPTY;
        }
        List<byte[]> arrayList2 = new ArrayList<>(IterableSizes.collectionSizeOrDefault(arrayList, 10));
        int index = 0;
        for (Integer next : arrayList) {
            int nextIndex = index + 1;
            if (index < 0) {
                ListBuilder.throwIndexOverflow();
            }
            int start = next.intValue();
            int end;
            if (nextIndex < arrayList.size()) {
                int nextStart = arrayList.get(nextIndex).intValue();
                // A NAL unit ends where the following start code (4 or 3 bytes) begins
                end = nextStart - 4;
                // A negative candidate is clamped to 0 so startCodeLength is never asked about a
                // position before the buffer.
                if (startCodeLength(bArr, end < 0 ? 0 : end) != 4) {
                    end = nextStart - 3;
                }
            } else {
                end = bArr.length;
            }
            arrayList2.add(end <= start ? new byte[0] : ByteArrays.copyRange(start, bArr, end));
            index = nextIndex;
        }
        List<byte[]> result = new ArrayList<>();
        for (byte[] next2 : arrayList2) {
            if (next2.length != 0) {
                result.add(next2);
            }
        }
        return result;
    }

    /**
     * Returns the input unchanged when it is empty or already holds a start code. Otherwise it
     * returns a copy that is four bytes longer and carries a leading 00 00 00 01.
     */
    public static final byte[] asAnnexB(byte[] bArr) {
        if (bArr.length == 0 || !annexBNals(bArr).isEmpty()) {
            return bArr;
        }
        // Prefix a 4-byte start code (00 00 00 01)
        byte[] result = new byte[bArr.length + 4];
        result[3] = 1;
        ByteArrays.copyInto(bArr, result, 4, 0, 0, 12);
        return result;
    }

    /**
     * Builds an AVC decoder configuration record from the first SPS and first PPS found in the
     * given buffers. It returns null when either is missing or the SPS is shorter than four bytes,
     * because the profile, compatibility and level bytes are read from it.
     */
    public static final byte[] avcDecoderConfiguration(List<byte[]> list) throws IOException {
        // A single buffer whose first byte is 1 and which is longer than seven bytes is taken to
        // be a finished record already and is returned as is.
        if (list.size() == 1 && list.get(0).length > 7 && list.get(0)[0] == (byte) 1) {
            return list.get(0);
        }
        List<byte[]> arrayList = new ArrayList<>();
        for (byte[] bArr : list) {
            Collection<byte[]> annexBNals = annexBNals(bArr);
            if (annexBNals.isEmpty()) {
                // A buffer without start codes counts as one whole NAL unit.
                annexBNals = ListBuilder.listOfOne(bArr);
            }
            CollectionUtils.addAll(arrayList, annexBNals);
        }
        List<byte[]> arrayList2 = new ArrayList<>();
        for (byte[] next : arrayList) {
            if (next.length != 0) {
                arrayList2.add(next);
            }
        }
        // NAL type 7 = SPS
        byte[] sps = null;
        for (byte[] nal : arrayList2) {
            if ((nal[0] & 31) == 7) {
                sps = nal;
                break;
            }
        }
        if (sps == null) {
            return null;
        }
        // NAL type 8 = PPS
        byte[] pps = null;
        for (byte[] nal : arrayList2) {
            if ((nal[0] & 31) == 8) {
                pps = nal;
                break;
            }
        }
        if (pps == null || sps.length < 4) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(sps.length + pps.length + 11);
        byteArrayOutputStream.write(1);
        byteArrayOutputStream.write(sps[1]);
        byteArrayOutputStream.write(sps[2]);
        byteArrayOutputStream.write(sps[3]);
        // 0xFF carries 4-byte NAL length fields and 0xE1 declares exactly one SPS, which matches
        // avccSample's 32-bit prefixes.
        byteArrayOutputStream.write(255);
        byteArrayOutputStream.write(225);
        writeLength16(byteArrayOutputStream, sps.length);
        byteArrayOutputStream.write(sps);
        // PPS count, always one.
        byteArrayOutputStream.write(1);
        writeLength16(byteArrayOutputStream, pps.length);
        byteArrayOutputStream.write(pps);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Rewrites an Annex B sample as units prefixed with 4-byte big-endian lengths. Input with no
     * start codes is returned untouched. The capacity is an upper bound, since the start codes
     * being removed take at least three bytes per unit.
     */
    public static final byte[] avccSample(byte[] bArr) throws IOException {
        List<byte[]> annexBNals = annexBNals(bArr);
        if (annexBNals.isEmpty()) {
            return bArr;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(annexBNals.size() * 4 + bArr.length);
        for (byte[] bArr2 : annexBNals) {
            writeLength32(byteArrayOutputStream, bArr2.length);
            byteArrayOutputStream.write(bArr2);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns Long.MAX_VALUE when both arrays are empty, and placeSegmentTracks and shiftUnique
     * use that value to mean that no timestamps exist.
     */
    private static final long earliestTime(long[] jArr, long[] jArr2) {
        long earliest = Long.MAX_VALUE;
        for (long e : jArr) {
            if (e < earliest) {
                earliest = e;
            }
        }
        for (long e2 : jArr2) {
            if (e2 < earliest) {
                earliest = e2;
            }
        }
        return earliest;
    }

    /**
     * Returns the first H.264 SPS and first PPS as raw NAL units in that order, or null if either
     * is absent. The type is the low five bits of the first byte.
     */
    public static final List<byte[]> h264ParameterSets(List<byte[]> list) {
        List<byte[]> arrayList = new ArrayList<>();
        for (byte[] unit : list) {
            CollectionUtils.addAll(arrayList, nalUnits(unit));
        }
        List<byte[]> arrayList2 = new ArrayList<>();
        for (byte[] next : arrayList) {
            if (next.length != 0) {
                arrayList2.add(next);
            }
        }
        byte[] sps = null;
        for (byte[] nal : arrayList2) {
            if ((nal[0] & 31) == 7) {
                sps = nal;
                break;
            }
        }
        if (sps == null) {
            return null;
        }
        byte[] pps = null;
        for (byte[] nal : arrayList2) {
            if ((nal[0] & 31) == 8) {
                pps = nal;
                break;
            }
        }
        if (pps == null) {
            return null;
        }
        return ListBuilder.listOfAll(new byte[][]{sps, pps});
    }

    /**
     * Returns the first HEVC VPS, SPS and PPS, each prefixed with a 4-byte start code, in that
     * order as one Annex B buffer. It returns null if any of the three is missing.
     */
    public static final byte[] hevcDecoderConfig(List<byte[]> list) {
        List<byte[]> arrayList = new ArrayList<>();
        for (byte[] unit : list) {
            CollectionUtils.addAll(arrayList, nalUnits(unit));
        }
        List<byte[]> arrayList2 = new ArrayList<>();
        for (byte[] next : arrayList) {
            if (next.length != 0) {
                arrayList2.add(next);
            }
        }
        // HEVC NAL types: 32 = VPS, 33 = SPS, 34 = PPS
        byte[] vps = null;
        for (byte[] nal : arrayList2) {
            if (hevcNalType(nal) == 32) {
                vps = nal;
                break;
            }
        }
        if (vps == null) {
            return null;
        }
        byte[] sps = null;
        for (byte[] nal : arrayList2) {
            if (hevcNalType(nal) == 33) {
                sps = nal;
                break;
            }
        }
        if (sps == null) {
            return null;
        }
        byte[] pps = null;
        for (byte[] nal : arrayList2) {
            if (hevcNalType(nal) == 34) {
                pps = nal;
                break;
            }
        }
        if (pps == null) {
            return null;
        }
        // The extra 12 bytes hold the three 4-byte start codes.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(vps.length + sps.length + pps.length + 12);
        List<byte[]> parameterSets = ListBuilder.listOfAll(new byte[][]{vps, sps, pps});
        for (byte[] bArr2 : parameterSets) {
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(1);
            byteArrayOutputStream.write(bArr2, 0, bArr2.length);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * The HEVC type is bits 1 to 6 of the first header byte. For example, 0x40 gives (0x40 & 0x7E)
     * >> 1 = 32, and 0x42 gives 33. It returns -1 for an empty unit.
     */
    private static final int hevcNalType(byte[] bArr) {
        return bArr.length == 0 ? -1 : (bArr[0] & 126) >> 1;
    }

    /**
     * Largest timestamp minus j. An empty array yields 0, so it adds nothing to a maximum of
     * offsets.
     */
    private static final long latestOffset(long[] jArr, long j) {
        if (jArr.length == 0) {
            return 0L;
        }
        long latest = jArr[0];
        for (long e : jArr) {
            if (e > latest) {
                latest = e;
            }
        }
        return latest - j;
    }

    private static final List<byte[]> nalUnits(byte[] bArr) {
        List<byte[]> annexBNals = annexBNals(bArr);
        if (!annexBNals.isEmpty()) {
            return annexBNals;
        }
        return bArr.length == 0 ? EmptyList.EMPTY : ListBuilder.listOfOne(bArr);
    }

    /**
     * Shifts both tracks so the earliest timestamp across them lands on j, then picks an end time.
     * With video 1000, 2000, 3000, audio 1500, and j = 0 and j2 = 0, video becomes 0, 1000, 2000
     * and audio becomes 500. The floor 0 is not past the last offset 2000, so the end comes from
     * trackEnd: video gives 2000 + 1000 = 3000 and audio gives 500 + 1 = 501, and the end is 3000.
     */
    public static final PlacedTracks placeSegmentTracks(long[] jArr, long[] jArr2, long j, long j2) {
        long earliestTime = earliestTime(jArr, jArr2);
        long[] shiftedVideo = shiftUnique(jArr, j, earliestTime);
        long[] shiftedAudio = shiftUnique(jArr2, j, earliestTime);
        long videoEnd;
        if (earliestTime == Long.MAX_VALUE) {
            videoEnd = j2 > 0 ? j + j2 : j;
            return new PlacedTracks(shiftedVideo, shiftedAudio, videoEnd);
        }
        long maxOffset = Math.max(latestOffset(jArr, earliestTime), latestOffset(jArr2, earliestTime));
        long endFloor = j2 > 0 ? j + j2 : j;
        long trackEnd = Math.max(trackEnd(jArr, earliestTime, j), trackEnd(jArr2, earliestTime, j));
        // A positive j2 only sets the end when it reaches past the last sample start. Otherwise
        // the end is estimated from the samples.
        if (endFloor <= j + maxOffset) {
            endFloor = trackEnd;
        }
        return new PlacedTracks(shiftedVideo, shiftedAudio, endFloor);
    }

    /**
     * Each value keeps its distance from j2 but is placed relative to j and never below j.
     * Uniqueness holds within one array only, because each call has its own set. For example, 5,
     * 5, 5 with j2 = 5 and j = 100 gives 100, 101, 102.
     */
    private static final long[] shiftUnique(long[] jArr, long j, long j2) {
        if (jArr.length == 0 || j2 == Long.MAX_VALUE) {
            return new long[0];
        }
        HashSet<Long> hashSet = new HashSet<>(jArr.length * 2);
        long[] shifted = new long[jArr.length];
        for (int i = 0; i < jArr.length; i++) {
            long shiftedUs = jArr[i] - j2 + j;
            if (shiftedUs < j) {
                shiftedUs = j;
            }
            // Bump colliding timestamps until each one is unique
            while (!hashSet.add(Long.valueOf(shiftedUs))) {
                shiftedUs++;
            }
            shifted[i] = shiftedUs;
        }
        return shifted;
    }

    /**
     * Returns 3 for 00 00 01, 4 for 00 00 00 01, and 0 otherwise, including for a negative index
     * or too few remaining bytes.
     */
    private static final int startCodeLength(byte[] bArr, int i) {
        if (i >= 0) {
            int i2 = i + 2;
            if (i2 < bArr.length && bArr[i] == (byte) 0 && bArr[i + 1] == (byte) 0) {
                byte third = bArr[i2];
                if (third == (byte) 1) {
                    return 3;
                }
                int i3 = i + 3;
                if (i3 < bArr.length && third == (byte) 0 && bArr[i3] == (byte) 1) {
                    return 4;
                }
            }
        }
        return 0;
    }

    /**
     * Input that is too short or lacks the 0xFFF sync bits is returned unchanged, as is a frame
     * with no payload after its header.
     */
    public static final byte[] stripAdtsHeader(byte[] bArr) {
        if (bArr.length < 7 || bArr[0] != (byte) -1 || (bArr[1] & 240) != 240) {
            return bArr;
        }
        // Header is 7 bytes without CRC (protection_absent set), 9 bytes with CRC
        int headerLen = (bArr[1] & 1) == 1 ? 7 : 9;
        return bArr.length > headerLen ? ByteArrays.copyRange(headerLen, bArr, bArr.length) : bArr;
    }

    /**
     * End of the last sample as a j-based time: j plus the latest offset plus one typical sample
     * duration. A single sample or identical timestamps count as lasting 1.
     */
    private static final long trackEnd(long[] jArr, long j, long j2) {
        if (jArr.length == 0) {
            return j2;
        }
        long j3 = typicalSampleDurationUs(jArr);
        if (j3 <= 0) {
            j3 = 1;
        }
        return j2 + latestOffset(jArr, j) + j3;
    }

    /**
     * Sorts a copy so the caller's timestamp order is kept. Zero gaps from duplicate timestamps
     * are left out.
     */
    private static final long typicalSampleDurationUs(long[] jArr) {
        if (jArr.length < 2) {
            return 0;
        }
        long[] copyOf = Arrays.copyOf(jArr, jArr.length);
        if (copyOf.length > 1) {
            Arrays.sort(copyOf);
        }
        List<Long> arrayList = new ArrayList<>(copyOf.length);
        int length = copyOf.length;
        for (int i = 1; i < length; i++) {
            long j = copyOf[i] - copyOf[i - 1];
            if (j > 0) {
                arrayList.add(Long.valueOf(j));
            }
        }
        if (arrayList.isEmpty()) {
            return 0;
        }
        if (arrayList.size() > 1) {
            Collections.sort(arrayList);
        }
        // Median of the positive gaps between sorted timestamps
        return arrayList.get(arrayList.size() / 2).longValue();
    }

    /**
     * Big-endian, high byte first. ByteArrayOutputStream.write keeps only the low eight bits of
     * each value.
     */
    private static final void writeLength16(ByteArrayOutputStream stream, int length) {
        stream.write(length >> 8);
        stream.write(length);
    }

    /**
     * Big-endian 32-bit length matching the 4-byte length size declared by
     * avcDecoderConfiguration.
     */
    private static final void writeLength32(ByteArrayOutputStream stream, int length) {
        stream.write(length >>> 24);
        stream.write(length >>> 16);
        stream.write(length >>> 8);
        stream.write(length);
    }
}
