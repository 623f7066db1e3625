/*
 * Contract for a lock that DownloadStayAwake acquires and releases alongside the others in its
 * list.
 */
package com.jp.runtime.download;

/**
 * A resource that is held while downloads are active.
 */
public interface DownloadAwakeLock {
    void acquire();
    void release();
}
