/*
 * Holds three long values as an immutable value whose FrameSource methods add nothing: no Format,
 * no bytes and no change to the metadata builder. Equality, hashing and text all use the three
 * fields.
 */
package com.jp.runtime.shell.internal;

import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;

/**
 * MP4 timestamp metadata.
 */
public final class Mp4Timestamp implements FrameSource {

    public final long creationTime;

    public final long modificationTime;

    public final long timescale;

    public Mp4Timestamp(long creationTime, long modificationTime, long timescale) {
        this.creationTime = creationTime;
        this.modificationTime = modificationTime;
        this.timescale = timescale;
    }

    @Override
    public Format getMetadata() {
        return null;
    }

    @Override
    public byte[] getBytes() {
        return null;
    }

    @Override
    public void setOutput(MediaMetadata.Builder output) {
        // Do nothing.
    }

    // Object overrides.

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Mp4Timestamp)) {
            return false;
        }
        Mp4Timestamp other = (Mp4Timestamp) obj;
        // Instances are equal only when all three longs match.
        return creationTime == other.creationTime
                && modificationTime == other.modificationTime
                && timescale == other.timescale;
    }

    @Override
    public int hashCode() {
        // Chains 17 and 31: with field hashes h1, h2, h3 the result is 506447 + 961·h1 + 31·h2 +
        // h3, wrapping on int overflow.
        int result = 17;
        result = 31 * result + CoroutineScopeFactory.hashLong(creationTime);
        result = 31 * result + CoroutineScopeFactory.hashLong(modificationTime);
        result = 31 * result + CoroutineScopeFactory.hashLong(timescale);
        return result;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order, e.g. "Mp4Timestamp: creation time=1,
        // modification time=2, timescale=1000".
        return "Mp4Timestamp: creation time="
                + creationTime
                + ", modification time="
                + modificationTime
                + ", timescale="
                + timescale;
    }
}
