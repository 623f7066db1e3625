/*
 * Property getter that returns a DownloadAdmission's id; selectDownloadAdmissions uses its single
 * INSTANCE to turn the admitted rows into ids.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.PropertyGetter;

final class JpDownloadSchedulerKt$selectDownloadAdmissions$9 extends PropertyGetter {
    public static final JpDownloadSchedulerKt$selectDownloadAdmissions$9 INSTANCE = new JpDownloadSchedulerKt$selectDownloadAdmissions$9();

    public JpDownloadSchedulerKt$selectDownloadAdmissions$9() { }

    @Override
    public Object get(Object o) { return ((DownloadAdmission) o).getId(); }
}
