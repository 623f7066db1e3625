/*
 * Allows playback only when neither blocked nor hidden, and then only if enabled or requested;
 * blocked or hidden always wins.
 */
package com.jp.runtime.shell;

public final class EmbeddedOnlinePlaybackPolicyKt {
    public static final boolean shouldPlayEmbeddedOnlineMedia(final boolean enabled, final boolean requested, final boolean blocked, final boolean hidden) {
        return !blocked && !hidden && (enabled || requested);
    }
}
