/*
 * Classifies numeric download states. States 2 and 7 count as transferring, and an occupying state
 * other than 2, 5 or 7 calls for admission reconciliation.
 */
package com.jp.runtime.download;

import androidx.media3.exoplayer.offline.Download;
import com.jp.bootstrap.internal.SetFactory;

import java.util.List;
import java.util.Set;

public final class JpDownloadProgress {

    public static final int $stable = 0;
    public static final JpDownloadProgress INSTANCE = new JpDownloadProgress();

    private JpDownloadProgress() {
    }

    private static final Set<Integer> TRANSFERRING_STATES = SetFactory.setOf(new Integer[]{Integer.valueOf(2), Integer.valueOf(7)});

    public final Set<Integer> getTRANSFERRING_STATES() {
        return TRANSFERRING_STATES;
    }

    // 空列表返回 false
    public final boolean hasTransferring(List<Download> entries) {
        entries.getClass();
        if (entries.isEmpty()) {
            return false;
        }
        for (Download entry : entries) {
            // The scan stops at the first transferring entry; entries whose state is only 5 do not
            // count as transferring.
            if (TRANSFERRING_STATES.contains(entry.state)) {
                return true;
            }
        }
        return false;
    }

    public final boolean needsAdmissionReconcile(int occupyingDownloadState) {
        // For example, state 4 returns true, while 2, 5 and 7 return false.
        return (occupyingDownloadState != 2) && (occupyingDownloadState != 5) && (occupyingDownloadState != 7);
    }
}
