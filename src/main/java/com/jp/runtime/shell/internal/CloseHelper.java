package com.jp.runtime.shell.internal;

import java.io.Closeable;
import java.io.IOException;

/** Closes a resource after a block; a failure to close is added to the block's throwable, if any. */
public final class CloseHelper {
    private CloseHelper() {
    }

    public static void closeFinally(Closeable resource, Throwable cause) throws IOException {
        if (resource == null) {
            return;
        }
        if (cause == null) {
            resource.close();
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
