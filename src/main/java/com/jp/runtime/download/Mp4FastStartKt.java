/*
 * Makes an MP4 start-playable by rewriting it so the moov box comes before mdat, and builds cached
 * cast files that are reused while they are at least as new as their source and parse as complete.
 * topLevelBoxes scans the file's top-level boxes, and both isCompleteMuxedMp4 and relocateMp4Moov
 * rely on that scan. Relocation reads moov into memory, shifts every stco/co64 chunk offset
 * through patchBoxes, then writes a reordered copy to a temp file that is renamed over the
 * original. prepareCachedCastMp4 has the writer produce a fresh file, validates it, relocates moov
 * and renames it into place. Most relocation failures return the input unchanged, while
 * prepareCachedCastMp4 turns any failure into null.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.Charsets;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.UnaryFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * MP4 fast-start helpers: moves the moov box in front of mdat and prepares cached cast files.
 */
public final class Mp4FastStartKt {

    /**
     * Upper bound on a moov box that will be relocated; it caps the in-memory buffer and keeps the
     * size within an int for the array allocation.
     */
    private static final long MAX_MOOV_BYTES = 32L * 1024 * 1024;

    /**
     * True only when the file is over 1 KiB, its top-level boxes tile the whole file, and it holds
     * a moov and an mdat each larger than a bare 8-byte header; any parse exception counts as
     * incomplete.
     */
    private static final boolean isCompleteMuxedMp4(File file) {
        if (!file.isFile() || file.length() <= 1024L) return false;
        List<Mp4Box> boxes;
        try {
            boxes = topLevelBoxes(file);
        } catch (Throwable tr) {
            boxes = null;
        }
        // A null list means the boxes did not parse or did not end exactly at the file length.
        if (boxes == null || boxes.isEmpty()) return false;
        boolean hasMoov = false;
        boolean hasMdat = false;
        for (Iterator<Mp4Box> iterator = boxes.iterator(); iterator.hasNext(); ) {
            Mp4Box box = iterator.next();
            if (ObjectUtils.areEqual(box.getType(), "moov") && box.getSize() > 8L) {
                // The mdat search runs only once a qualifying moov is found, so hasMdat stays
                // false for a file without moov.
                for (Mp4Box mdatBox : boxes) {
                    if (ObjectUtils.areEqual(mdatBox.getType(), "mdat") && mdatBox.getSize() > 8L) {
                        hasMdat = true;
                        break;
                    }
                }

                hasMoov = true;
                break;
            }
        }

        return hasMoov && hasMdat;
    }

    // Walks the boxes in [start, end), descending into containers, and shifts every stco/co64 chunk offset by delta.
    private static final boolean patchBoxes(byte[] data, int start, int end, long delta) {
        int offset = start;
        boolean ok;
        while (offset + 8 <= end) {
            long rawSize = readU32(data, offset);
            String type = typeAt(data, offset + 4);
            int header = 8;
            long size = rawSize;
            // A size of 1 means a 64-bit size follows the type, making the header 16 bytes; a size
            // of 0 means the box runs to the end of the enclosing range.
            if (size == 1L) {
                header = 16;
            }
            if (size == 0L) {
                size = end - offset;
            } else if (size == 1L) {
                size = readU64(data, offset + 8);
            }
            // Rejects sizes smaller than the header or running past the parent range; because
            // offset + size is then at most end, the int cast of size below cannot overflow.
            if (size < header || (long) offset + size > end) {
                return false;
            }
            int contentStart = offset + header;
            int contentEnd = offset + (int) size;
            // Only these container types are descended into; every other box is treated as a leaf,
            // and only stco and co64 leaves are changed.
            boolean isContainer = switch (type) {
                case "stbl":
                case "minf":
                case "mdia":
                case "trak":
                case "edts":
                case "moov":
                    yield true;
                default:
                    yield false;
            };
            // A malformed nested box or an offset overflow anywhere makes the whole walk return
            // false, so the caller leaves the file alone.
            ok = isContainer ? patchBoxes(data, contentStart, contentEnd, delta) : switch (type) {
                case "stco":
                    yield patchStco(data, contentStart, contentEnd, delta);
                case "co64":
                    yield patchCo64(data, contentStart, contentEnd, delta);
                default:
                    yield true;
            };
            if (!ok) {
                return false;
            }
            offset = contentEnd;
        }

        return true;
    }

    private static final boolean patchChunkOffsets(byte[] data, long delta) {
        return patchBoxes(data, 0, data.length, delta);
    }

    /**
     * Layout is 4 bytes of version and flags, a 32-bit entry count, then count 64-bit offsets; the
     * count checks keep the int loop cast valid and ensure the table fits before any write.
     */
    private static final boolean patchCo64(byte[] data, int contentStart, int contentEnd, long delta) {
        int offset = contentStart;
        if (offset + 8 > contentEnd) {
            return false;
        }
        long n = readU32(data, offset + 4);
        if (n > 2147483647L || 8L * n + (offset + 8L) > contentEnd) {
            return false;
        }
        offset += 8;
        for (int i = 0; i < (int) n; ++i) {
            long value = readU64(data, offset);
            // Guards against the shifted offset passing the signed long range.
            if (value > Long.MAX_VALUE - delta) {
                return false;
            }
            writeU64(data, offset, value + delta);
            offset += 8;
        }

        return true;
    }

    /**
     * Same layout as co64 but with 32-bit entries; for example a count of 3 needs 8 + 12 = 20
     * bytes of content.
     */
    private static final boolean patchStco(byte[] data, int contentStart, int contentEnd, long delta) {
        int offset = contentStart;
        if (offset + 8 > contentEnd) {
            return false;
        }
        long n = readU32(data, offset + 4);
        if (n > 2147483647L || 4L * n + (offset + 8L) > contentEnd) {
            return false;
        }
        offset += 8;
        for (int i = 0; i < (int) n; ++i) {
            long value = readU32(data, offset);
            if (value > Long.MAX_VALUE - delta) return false;
            long offsetValueAfterAdding = value + delta;
            // A shifted offset that no longer fits in 32 bits fails the patch instead of wrapping,
            // since stco entries cannot hold it.
            if (offsetValueAfterAdding > 4294967295L) {
                return false;
            }
            writeU32(data, offset, offsetValueAfterAdding);
            offset += 4;
        }

        return true;
    }

    /**
     * Returns targetFile when the cached copy is at least as new as source and complete, after
     * relocating its moov; otherwise regenerates it. Returns null on any failure, including a read
     * error rethrown from relocation.
     */
    public static final File prepareCachedCastMp4(File source, File targetFile, UnaryFunction writer) {

        Object resultFile = targetFile;
        File finalFile;
        try {
            if (targetFile.lastModified() >= source.lastModified() && isCompleteMuxedMp4(targetFile)) {

                resultFile = relocateMp4Moov(targetFile);
            } else {
                // The temp file is made in the target's directory so renameTo can move it into
                // place; writer.invoke must fill it with the muxed MP4.
                File temp = File.createTempFile("cast-", ".mp4.part", targetFile.getParentFile());
                try {
                    writer.invoke(temp);
                    if (!isCompleteMuxedMp4(temp)) {
                        throw new IllegalStateException("Check failed.");
                    }
                    relocateMp4Moov(temp);
                    if (!temp.renameTo(targetFile)) {
                        throw new IllegalStateException("Check failed.");
                    }
                } finally {
                    // cleanup
                    temp.delete();
                }
            }
        } catch (Throwable tr) {
            resultFile = new Failure(tr);
        }
        // A caught throwable leaves a Failure here, which becomes null.
        finalFile = resultFile instanceof Failure ? null : (File) resultFile;
        return finalFile;
    }

    /**
     * Reads the 4-byte box type at the current file position.
     */
    private static final String readType(RandomAccessFile raf) throws IOException {
        byte[] b = new byte[4];
        raf.readFully(b);
        return new String(b, Charsets.DEFAULT);
    }

    /**
     * Big-endian unsigned read; bytes 00 00 01 00 give 256, and masking with 255 stops negative
     * bytes from sign-extending.
     */
    private static final long readU32(byte[] data, int offset) {
        return (((long) data[offset] & 255L) << 24)
                | (((long) data[offset + 1] & 255L) << 16)
                | (((long) data[offset + 2] & 255L) << 8)
                | ((long) data[offset + 3] & 255L);
    }

    /**
     * Big-endian 64-bit read, most significant byte first.
     */
    private static final long readU64(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; ++i) {
            value = (value << 8) | ((long) data[offset + i] & 255);
        }

        return value;
    }

    // Moves a trailing moov box in front of mdat so playback can start before the whole file is read.
    public static final File relocateMp4Moov(File file) {

        // Every path returns the same File object; a successful relocation shows only in its
        // content.
        if (!file.isFile() || file.length() < 16L) {
            return file;
        }
        Object boxesResult;
        try {
            boxesResult = topLevelBoxes(file);
        } catch (Throwable tr) {
            boxesResult = new Failure(tr);
        }
        List<Mp4Box> boxes = (List<Mp4Box>) (boxesResult instanceof Failure ? null : boxesResult);
        if (boxes == null) {
            return file;
        }

        Mp4Box moov = null;
        for (Mp4Box box : boxes) {
            if (ObjectUtils.areEqual(box.getType(), "moov")) {
                moov = box;
                break;
            }
        }

        if (moov == null) {
            return file;
        }

        Mp4Box mdat = null;
        for (Mp4Box box : boxes) {
            if (ObjectUtils.areEqual(box.getType(), "mdat")) {
                mdat = box;
                break;
            }
        }

        // Acts only when moov sits after mdat. Example: ftyp [0,32), mdat [32,1032), moov
        // [1032,1232) becomes ftyp, moov [32,232), mdat [232,1232), so each chunk offset grows by
        // delta = 200 and the length stays 1232.
        if (mdat != null && moov.getOffset() >= mdat.getOffset()
                && moov.getSize() > 8L && moov.getSize() <= MAX_MOOV_BYTES) {
            long delta = moov.getSize();
            byte[] moovData = new byte[(int) moov.getSize()];

            try {
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                try {
                    RandomAccessFile handle = raf;
                    handle.seek(moov.getOffset());
                    handle.readFully(moovData);
                } catch (Throwable tr) {
                    ObjectUtils.closeFinally(raf, tr);
                    throw tr;
                }
                raf.close();
            } catch (IOException e) {
                // read failures reach the caller without being declared
                throw sneakyThrow(e);
            }

            // Patching works on the in-memory copy, so a failed patch leaves the file on disk
            // unchanged.
            if (!patchChunkOffsets(moovData, delta)) {
                return file;
            }
            try {
                File temp = File.createTempFile("faststart-", ".part", file.getParentFile());
                try {
                    RandomAccessFile input = new RandomAccessFile(file, "r");

                    try {
                        RandomAccessFile in = input;

                        FileOutputStream out = new FileOutputStream(Objects.requireNonNull(temp));
                        try {
                            FileOutputStream output = out;
                            // Writes the bytes before mdat, then the patched moov, then mdat and
                            // anything up to the old moov, then whatever followed moov.
                            copyRange(in, output, 0L, mdat.getOffset());

                            output.write(moovData);
                            copyRange(in, output, mdat.getOffset(), moov.getOffset());
                            copyRange(in, output, moov.getOffset() + moov.getSize(), in.length());
                        } finally {
                            out.close();
                        }
                    } finally {
                        input.close();
                    }

                    // copyRange stops quietly at end of input, so this length comparison is what
                    // exposes a short copy.
                    if (temp.length() != file.length()) {
                        throw new IllegalStateException("Check failed.");
                    }

                    temp.renameTo(file);
                } finally {
                    temp.delete();
                }

            } catch (Throwable tr) {
                // Write or rename failures are swallowed and the original file is returned.
                return file;
            }
        }
        return file;
    }

    /**
     * Returns the top-level boxes in file order, or null when a box size is invalid or the boxes
     * do not end exactly at the file length.
     */
    private static final List<Mp4Box> topLevelBoxes(File file) throws IOException {
        ArrayList<Mp4Box> boxes = new ArrayList<>();

        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long length = raf.length();
            long offset = 0L;

            while (offset + 8L <= length) {
                raf.seek(offset);
                // Masking reads the 32-bit size as unsigned.
                long rawSize = (long) raf.readInt() & 4294967295L;
                String type = readType(raf);
                long headerSize = 8L;
                long size = rawSize;
                if (size == 1L) {
                    headerSize = 16L;
                }

                if (size == 0L) {
                    size = length - offset;
                } else if (size == 1L) {
                    size = raf.readLong();
                }

                // Also catches a negative 64-bit size read by readLong.
                if (size < headerSize || size > length - offset) {
                    return null;
                }

                boxes.add(new Mp4Box(offset, size, type));
                offset += size;
            }

            if (offset != length) {
                return null;
            }
        } finally {
            raf.close();
        }

        return boxes;
    }

    private static final String typeAt(byte[] data, int offset) {
        return new String(data, offset, 4, Charsets.DEFAULT);
    }

    /**
     * Writes the low 32 bits big-endian, the inverse of readU32.
     */
    private static final void writeU32(byte[] data, int offset, long value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    private static final void writeU64(byte[] data, int offset, long value) {
        for (int i = 0, shift = 56; i < 8; ++i, shift -= 8) {
            data[offset + i] = (byte) (value >> shift);
        }
    }

    // Copies the bytes in [start, end) of the input to the output.
    private static final void copyRange(RandomAccessFile in, OutputStream out, long start, long end) throws IOException {
        long offset;
        if (end > start) {
            in.seek(start);
            byte[] buffer = new byte[16384];
            for (offset = start; end > offset; ) {
                // Reads at most one buffer without passing end; a negative read at end of file
                // returns early without an error.
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, end - offset));
                if (read < 0) {
                    return;
                }
                out.write(buffer, 0, read);
                offset += read;
            }
        }
    }

    /**
     * Rethrows a checked exception without declaring it: the cast to T is erased, and the
     * RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
