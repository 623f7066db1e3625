/*
 * Wraps another StreamDataSource. For sources whose URI path ends in .mp4, reads go through an
 * Mp4MetadataReader pulling from the same upstream, so the leading boxes are buffered and a moov
 * box is normalized; all other sources read straight from upstream. Each open builds a fresh
 * reader, so box scanning starts again from the first bytes returned after that open.
 */
package com.jp.runtime.shell;

import android.net.Uri;

import com.jp.bootstrap.internal.SourceContentException;
import com.jp.bootstrap.internal.SourceOpenException;
import com.jp.bootstrap.internal.SourceStatusException;
import kotlin.text.StringsKt;
import com.jp.bootstrap.internal.StreamDataSource;
import com.jp.bootstrap.internal.StreamSpec;
import com.jp.bootstrap.internal.StreamTransferListener;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

public final class Mp4PaddingDataSource implements StreamDataSource {
    public static final int $stable = 8;
    private Mp4MetadataReader reader;
    private final StreamDataSource upstream;

    public Mp4PaddingDataSource(StreamDataSource upstream) {
        upstream.getClass();
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(StreamTransferListener transferListener) {
        transferListener.getClass();
        this.upstream.addTransferListener(transferListener);
    }

    @Override
    public void close() {
        // Dropping the reader discards any buffered box, so a later read before open goes straight
        // to upstream.
        this.reader = null;
        this.upstream.close();
    }

    @Override
    public Map getResponseHeaders() {
        // Always an empty map, whatever headers upstream has.
        return Collections.EMPTY_MAP;
    }

    @Override
    public Uri getUri() {
        return this.upstream.getUri();
    }

    @Override
    public long open(StreamSpec streamSpec) throws SourceOpenException, SourceStatusException, SourceContentException, UnsupportedEncodingException {
        streamSpec.getClass();
        // Cleared before upstream.open, so a throwing open never leaves the previous reader in
        // place.
        this.reader = null;
        long jOpen = this.upstream.open(streamSpec);
        String path = streamSpec.uri.getPath();
        if (path != null && StringsKt.endsWith(path, ".mp4", true)) {
            this.reader = new Mp4MetadataReader(new UpstreamReadFunction(this.upstream));
        }
        // The upstream length is returned unchanged; this holds because normalization rewrites
        // moov in place without changing its size.
        return jOpen;
    }

    @Override
    public int read(byte[] bArr, int i, int i2) {
        bArr.getClass();
        Mp4MetadataReader mp4MetadataReader = this.reader;
        return mp4MetadataReader != null ? mp4MetadataReader.read(bArr, i, i2) : this.upstream.read(bArr, i, i2);
    }
}
