/*
 * Adapts export listener events to one ResultCallback: completion invokes it with null and an
 * error invokes it with the failure, so the export waiter is released on either outcome. Fallback
 * notices are ignored.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.ExportFailure;
import com.jp.bootstrap.internal.ExportListener;
import com.jp.bootstrap.internal.ExportRequest;
import com.jp.bootstrap.internal.ExportResult;
import com.jp.bootstrap.internal.MediaComposition;
import com.jp.bootstrap.internal.ResultCallback;

public final class BuildTransformerCallback implements ExportListener {
    final ResultCallback onDone;

    public BuildTransformerCallback(ResultCallback onDone) {
        this.onDone = onDone;
    }

    @Override
    public void onCompleted(MediaComposition composition, ExportResult result) {
        // Null stands for success.
        onDone.invoke(null);
    }

    @Override
    public void onError(MediaComposition composition, ExportResult result, ExportFailure failure) {
        onDone.invoke(failure);
    }

    @Override
    public void onFallbackApplied(MediaComposition composition, ExportRequest originalRequest,
                                  ExportRequest fallbackRequest) {
    }
}
