/*
 * Media data-source exception carrying a cause and an int that is passed to its superclass.
 */
package com.jp.runtime.shell.internal;

import androidx.media3.datasource.DataSourceException;

public final class WrappedException extends DataSourceException {
    public WrappedException(Exception exception, int length) {
        super(exception, length);
    }
}
