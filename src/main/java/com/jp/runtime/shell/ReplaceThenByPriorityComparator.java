/*
 * Wraps another comparator and breaks its ties by descending priority.
 */
package com.jp.runtime.shell;

import java.util.Comparator;

public final class ReplaceThenByPriorityComparator<T> implements Comparator {
    final Comparator comparator;

    public ReplaceThenByPriorityComparator(final Comparator comparator) {
        this.comparator = comparator;
    }
    
    @Override
    public final int compare(final Object first, final Object second) {
        int n;
        if ((n = this.comparator.compare(first, second)) == 0) {
            // The arguments are swapped, so among equal times priority 5 sorts before priority 1
            // and higher-priority cues are admitted first.
            n = Integer.valueOf(((PlayerDanmakuCue)second).getPriority()).compareTo(((PlayerDanmakuCue)first).getPriority());
        }
        return n;
    }
}
