/*
 * Reads binary values from a wrapped stream, building multi-byte integers in whichever byte order
 * the public byteOrder field holds, and keeps a running count of consumed bytes in bytesRead.
 * Every read goes through the inner DataInputStream. readShort, readUnsignedShort, readInt and
 * readLong assemble their bytes by hand, and readFloat and readDouble reuse readInt and readLong,
 * so all of them follow byteOrder. Callers change the order by assigning the field before a read;
 * it starts as big-endian. mark, reset and skipBytes throw, so skipping goes through skipFully.
 */
package com.jp.runtime.shell.internal;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class ByteOrderedDataInput extends InputStream implements DataInput {
    public final DataInputStream input;
    /**
     * Created by skipFully on first need at 8192 bytes, then reused for every later fallback skip.
     */
    public byte[] skipBuffer;
    public static final ByteOrder LITTLE_ENDIAN = ByteOrder.LITTLE_ENDIAN;
    public static final ByteOrder BIG_ENDIAN = ByteOrder.BIG_ENDIAN;
    public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    /**
     * read() and read(byte[], int, int) add only the bytes they actually return, while the
     * fixed-width DataInput methods add their full width before reading.
     */
    public int bytesRead = 0;

    public ByteOrderedDataInput(InputStream in, int argc) {
        this.input = new DataInputStream(in);
        this.input.mark(0);
        this.bytesRead = 0;
        this.byteOrder = ByteOrder.BIG_ENDIAN;
    }

    public ByteOrderedDataInput(InputStream in) {
        this(in, 0);
    }

    public ByteOrderedDataInput(byte[] bytes) {
        this(new ByteArrayInputStream(bytes), 0);
    }

    /**
     * Loops until len bytes are consumed. When skip reports 0 or less, it reads into skipBuffer
     * instead, and end of stream there raises EOFException. For example, with len 10000 and skip
     * returning 0, the first pass reads up to 8192 and the second reads the remaining 1808.
     * bytesRead grows only after the whole length is consumed, and a len of 0 or less does
     * nothing.
     */
    public final void skipFully(int len) throws IOException {
        int totalBytesSkipped = 0;
        while (totalBytesSkipped < len) {
            int remainder = len - totalBytesSkipped;
            int bytesSkipped = (int) this.input.skip(remainder);
            if (bytesSkipped <= 0) {
                if (this.skipBuffer == null) {
                    this.skipBuffer = new byte[8192];
                }
                // Caps each fallback read at the buffer size so the read never runs past
                // skipBuffer.
                int bytesToSkip = Math.min(8192, remainder);
                bytesSkipped = this.input.read(this.skipBuffer, 0, bytesToSkip);
                if (bytesSkipped == -1) {
                    throw new EOFException(k61.q("Reached EOF while skipping ", len, " bytes."));
                }
            }
            totalBytesSkipped += bytesSkipped;
        }
        this.bytesRead += totalBytesSkipped;
    }

    @Override // java.io.InputStream
    public final int available() throws IOException {
        return this.input.available();
    }

    @Override // java.io.InputStream
    public final void mark(int readlimit) {
        throw new UnsupportedOperationException("Mark is currently unsupported");
    }

    @Override // java.io.InputStream
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = this.input.read(buffer, offset, length);
        // A result of -1 at end of stream must not lower the count, hence the clamp to zero.
        this.bytesRead += Math.max(bytesRead, 0);
        return bytesRead;
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        int value = this.input.read();
        if (value >= 0) {
            this.bytesRead++;
        }
        return value;
    }

    @Override // java.io.DataInput
    public final boolean readBoolean() throws IOException {
        this.bytesRead++;
        return this.input.readBoolean();
    }

    @Override // java.io.DataInput
    public final byte readByte() throws IOException {
        this.bytesRead++;
        // Reads through read() and checks the sign itself, so end of stream becomes EOFException
        // rather than a byte value.
        int ch = this.input.read();
        if (ch < 0) {
            throw new EOFException();
        }
        return (byte) ch;
    }

    @Override // java.io.DataInput
    public final char readChar() throws IOException {
        this.bytesRead += 2;
        return this.input.readChar();
    }

    @Override // java.io.DataInput
    public final double readDouble() throws IOException {
        // Goes through readLong, so the double's bit pattern follows byteOrder as well.
        return Double.longBitsToDouble(readLong());
    }

    @Override // java.io.DataInput
    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override // java.io.DataInput
    public final void readFully(byte[] buffer) throws IOException {
        this.bytesRead += buffer.length;
        this.input.readFully(buffer);
    }

    @Override // java.io.DataInput
    public final void readFully(byte[] buffer, int offset, int length) throws IOException {
        this.bytesRead += length;
        this.input.readFully(buffer, offset, length);
    }

    @Override // java.io.DataInput
    public final int readInt() throws IOException {
        this.bytesRead += 4;
        int ch1 = this.input.read();
        int ch2 = this.input.read();
        int ch3 = this.input.read();
        int ch4 = this.input.read();
        // Valid bytes are 0 to 255, so the OR is negative only when at least one read returned -1.
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        // Compares by reference with the two ByteOrder constants, the only instances ByteOrder
        // has.
        if (this.byteOrder == LITTLE_ENDIAN) {
            // For bytes 01 02 03 04 this yields 0x04030201, while the big-endian branch below
            // yields 0x01020304.
            return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1;
        }
        if (this.byteOrder == BIG_ENDIAN) {
            return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
        }
        q00.h(this.byteOrder, "Invalid byte order: ");
        return 0;
    }

    @Override // java.io.DataInput
    public final String readLine() {
        Log.d("ExifInterface", "Currently unsupported");
        return null;
    }

    @Override // java.io.DataInput
    public final long readLong() throws IOException {
        this.bytesRead += 8;
        int ch1 = this.input.read();
        int ch2 = this.input.read();
        int ch3 = this.input.read();
        int ch4 = this.input.read();
        int ch5 = this.input.read();
        int ch6 = this.input.read();
        int ch7 = this.input.read();
        int ch8 = this.input.read();
        if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0) {
            throw new EOFException();
        }
        if (this.byteOrder == LITTLE_ENDIAN) {
            // Each byte is widened to long before shifting; an int shifted by 56 would use only
            // the low five bits of the shift count.
            return ((long) ch8 << 56) + ((long) ch7 << 48) + ((long) ch6 << 40) + ((long) ch5 << 32)
                    + ((long) ch4 << 24) + ((long) ch3 << 16) + ((long) ch2 << 8) + ch1;
        }
        if (this.byteOrder == BIG_ENDIAN) {
            return ((long) ch1 << 56) + ((long) ch2 << 48) + ((long) ch3 << 40) + ((long) ch4 << 32)
                    + ((long) ch5 << 24) + ((long) ch6 << 16) + ((long) ch7 << 8) + ch8;
        }
        q00.h(this.byteOrder, "Invalid byte order: ");
        return 0L;
    }

    @Override // java.io.DataInput
    public final short readShort() throws IOException {
        this.bytesRead += 2;
        int ch1 = this.input.read();
        int ch2 = this.input.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        if (this.byteOrder == LITTLE_ENDIAN) {
            // The short cast sign-extends: little-endian bytes 01 80 give 0x8001, that is -32767,
            // while FF 7F give 32767.
            return (short) ((ch2 << 8) + ch1);
        }
        if (this.byteOrder == BIG_ENDIAN) {
            return (short) ((ch1 << 8) + ch2);
        }
        q00.h(this.byteOrder, "Invalid byte order: ");
        return 0;
    }

    @Override // java.io.DataInput
    public final String readUTF() throws IOException {
        this.bytesRead += 2;
        return this.input.readUTF();
    }

    @Override // java.io.DataInput
    public final int readUnsignedByte() throws IOException {
        this.bytesRead++;
        return this.input.readUnsignedByte();
    }

    @Override // java.io.DataInput
    public final int readUnsignedShort() throws IOException {
        this.bytesRead += 2;
        int ch1 = this.input.read();
        int ch2 = this.input.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        if (this.byteOrder == LITTLE_ENDIAN) {
            // No cast is applied here, so the result stays in 0 to 65535.
            return (ch2 << 8) + ch1;
        }
        if (this.byteOrder == BIG_ENDIAN) {
            return (ch1 << 8) + ch2;
        }
        q00.h(this.byteOrder, "Invalid byte order: ");
        return 0;
    }

    @Override // java.io.InputStream
    public final void reset() {
        throw new UnsupportedOperationException("Reset is currently unsupported");
    }

    /**
     * Always throws; use skipFully to move forward in the stream.
     */
    @Override // java.io.DataInput
    public final int skipBytes(int len) {
        throw new UnsupportedOperationException("skipBytes is currently unsupported");
    }
}
