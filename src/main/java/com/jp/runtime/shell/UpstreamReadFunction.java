/*
 * Adapts the bound StreamDataSource's read(byte[], int, int) into the three-argument
 * PublishFunction that Mp4MetadataReader calls. The generic invoke unboxes offset and length, and
 * the result is the upstream byte count, boxed.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.BoundMethodReference;
import com.jp.bootstrap.internal.PublishFunction;
import com.jp.bootstrap.internal.StreamDataSource;

final class UpstreamReadFunction extends BoundMethodReference implements PublishFunction {
    public UpstreamReadFunction(Object obj) {
        super(3, 0, StreamDataSource.class, obj, "read", "read([BII)I");
    }

    @Override
    public Object invoke(Object obj, Object obj2, Object obj3) {
        return invoke((byte[]) obj, ((Number) obj2).intValue(), ((Number) obj3).intValue());
    }

    public final Integer invoke(byte[] bArr, int i, int i2) {
        bArr.getClass();
        return Integer.valueOf(((StreamDataSource) this.receiver).read(bArr, i, i2));
    }
}
