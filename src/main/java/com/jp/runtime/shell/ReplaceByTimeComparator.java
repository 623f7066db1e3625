/*
 * Orders PlayerDanmakuCue values by ascending timeMs; DanmakuTimeline.replace uses it as the
 * primary sort key.
 */
package com.jp.runtime.shell;

import java.util.Comparator;

public final class ReplaceByTimeComparator<T> implements Comparator {
    @Override
    public final int compare(final Object first, final Object second) {
        return Integer.valueOf(((PlayerDanmakuCue) first).getTimeMs()).compareTo(((PlayerDanmakuCue) second).getTimeMs());
    }
}
