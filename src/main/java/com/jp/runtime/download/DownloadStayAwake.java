/*
 * Acquires every DownloadAwakeLock in a list when downloads become active and releases them when
 * they stop. The held flag records the current state, so only real transitions touch the locks.
 */
package com.jp.runtime.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds a set of locks while active. {@link #setActive(boolean)} is idempotent: repeated
 * transitions to "on" acquire only once, repeated "off" release only once. Locks are
 * released in the reverse order of acquisition.
 */
public final class DownloadStayAwake {
    public static final int $stable = 8;

    private final List<DownloadAwakeLock> locks;
    private boolean held;

    @SuppressWarnings("unchecked")
    public DownloadStayAwake(List<? extends DownloadAwakeLock> locks) {
        // Keeps the caller's list without copying, so later changes to that list change which
        // locks are used.
        this.locks = (List<DownloadAwakeLock>) locks;
    }

    public synchronized void setActive(boolean active) {
        if (active == held) return;
        // A failing lock must not keep the others from being acquired or released.
        if (active) {
            for (DownloadAwakeLock lock : locks) {
                try { lock.acquire(); } catch (Throwable ignored) {}
            }
        } else {
            for (DownloadAwakeLock lock : reversed(locks)) {
                try { lock.release(); } catch (Throwable ignored) {}
            }
        }
        // Recorded even when locks threw, so a failed acquire is not retried until an off-then-on
        // transition.
        held = active;
    }

    private static List<DownloadAwakeLock> reversed(List<DownloadAwakeLock> list) {
        // Reverses a copy, leaving the shared list's order intact for the next acquire.
        List<DownloadAwakeLock> out = new ArrayList<>(list);
        Collections.reverse(out);
        return out;
    }
}
