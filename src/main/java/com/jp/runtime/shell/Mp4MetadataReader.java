/*
 * Sits between a caller and an upstream read function. While scanning, it buffers top-level MP4
 * boxes one whole box at a time, so a complete moov box can be rewritten in place by
 * normalizeMp4SampleEntryPadding before any of its bytes are returned. Scanning stops at the first
 * moov, at a type outside ftyp, moov, free and wide, at an out-of-range size or at a short read.
 * Once the buffer is drained, read passes straight through to upstream. pending holds the buffered
 * box and cursor how much of it has been returned.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.ByteArrayCopies;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.PublishFunction;
import com.jp.bootstrap.internal.SetFactory;

import java.util.Arrays;

public final class Mp4MetadataReader {
    public static final int $stable = 8;
    private int cursor;
    private boolean inspect;
    private byte[] pending;
    private final PublishFunction upstream;

    public Mp4MetadataReader(PublishFunction publishFunction) {
        publishFunction.getClass();
        this.upstream = publishFunction;
        this.pending = new byte[0];
        this.inspect = true;
    }

    // Reads until the requested length is filled or the upstream reports no more data.
    private final int fill(byte[] bArr, int i, int i2) {
        // Loops because upstream may return fewer bytes than asked; the total can be short only
        // when upstream returns zero or less.
        int iIntValue = 0;
        while (iIntValue < i2) {
            PublishFunction publishFunction = this.upstream;
            Integer numValueOf = Integer.valueOf(i + iIntValue);
            Integer numValueOf2 = Integer.valueOf(i2 - iIntValue);
            int iIntValue2 = ((Number) publishFunction.invoke(bArr, numValueOf, numValueOf2)).intValue();
            if (iIntValue2 <= 0) {
                break;
            }
            iIntValue += iIntValue2;
        }
        return iIntValue;
    }

    // Buffers the next top-level box; a complete moov box is normalized before it is handed out.
    private final void readBox() {
        int iFill;
        byte[] bArr = new byte[8];
        iFill = fill(bArr, 0, 8);
        this.pending = Arrays.copyOf(bArr, iFill);
        this.cursor = 0;
        // Fewer than 8 bytes cannot form a box header. The partial bytes are still returned and
        // scanning stops.
        if (iFill != 8) {
            this.inspect = false;
            return;
        }
        long jMp4U32 = Mp4SampleEntryPaddingKt.mp4U32(bArr, 0);
        String strMp4Type = Mp4SampleEntryPaddingKt.mp4Type(bArr, 4);
        int i = ObjectUtils.areEqual(strMp4Type, "moov") ? 4194304 : 4096;
        // Limits are 4194304 bytes (4 MiB) for moov and 4096 for other boxes. Sizes 0 and 1, which
        // the MP4 format uses for to-end and 64-bit sizes, fail the lower bound of 8. A free box
        // of size 1000 passes and gets a 1000-byte buffer with 992 body bytes to fill.
        if (!SetFactory.setOf(new String[]{"ftyp", "moov", "free", "wide"}).contains(strMp4Type) || 8 > jMp4U32 || jMp4U32 > i) {
            this.inspect = false;
            return;
        }
        int i2 = (int) jMp4U32;
        byte[] bArr2 = new byte[i2];
        ByteArrayCopies.copyIntoWithDefaults(bArr, bArr2, 0, 0, 0, 14);
        int i3 = i2 - 8;
        int iFill2 = fill(bArr2, 8, i3);
        // A short body is trimmed to the bytes received. Its length then differs from the declared
        // size, which stops scanning, and the bytes pass through unmodified.
        byte[] bArrCopyOf = iFill2 == i3 ? bArr2 : Arrays.copyOf(bArr2, iFill2 + 8);
        this.pending = bArrCopyOf;
        if (bArrCopyOf.length != i2) {
            this.inspect = false;
        } else if (ObjectUtils.areEqual(strMp4Type, "moov")) {
            // bArr2 is the same array as pending here, so the rewrite changes bytes but never the
            // box length.
            Mp4SampleEntryPaddingKt.normalizeMp4SampleEntryPadding(bArr2);
            this.inspect = false;
        }
    }

    /**
     * Returns at most the rest of the buffered box, so callers can get fewer bytes than requested
     * even when more data follows.
     */
    public final int read(byte[] bArr, int i, int i2) {
        int i3;
        bArr.getClass();
        if (i2 == 0) {
            return 0;
        }
        int i4 = this.cursor;
        byte[] bArr2 = this.pending;
        if (i4 == bArr2.length && this.inspect) {
            readBox();
        }
        int i5 = this.cursor;
        byte[] bArr3 = this.pending;
        if (i5 < bArr3.length) {
            i3 = Math.min(i2, bArr3.length - i5);
            byte[] bArr4 = this.pending;
            int i6 = this.cursor;
            ByteArrayCopies.copyInto(bArr4, bArr, i, i6, i3 + i6);
            int i7 = this.cursor + i3;
            this.cursor = i7;
            byte[] bArr5 = this.pending;
            // Resets to an empty buffer at cursor 0, which is the condition that triggers the next
            // readBox while scanning.
            if (i7 == bArr5.length) {
                this.pending = new byte[0];
                this.cursor = 0;
            }
        } else {
            i3 = ((Number) this.upstream.invoke(bArr, Integer.valueOf(i), Integer.valueOf(i2))).intValue();
        }
        return i3;
    }
}
