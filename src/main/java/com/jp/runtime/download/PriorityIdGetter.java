/*
 * Returns a DownloadAdmission's id; the visible-queue path uses INSTANCE to turn looked-up rows
 * back into ids.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.PropertyGetter;

final class PriorityIdGetter extends PropertyGetter {
    public static final PriorityIdGetter INSTANCE = new PriorityIdGetter();

    public PriorityIdGetter() { }

    @Override
    public Object get(Object o) { return ((DownloadAdmission) o).getId(); }
}
