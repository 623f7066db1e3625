/*
 * Keeps the plugin playback process held only while the app is in the background and playback is
 * either playing or preparing.
 */
package com.jp.runtime.shell;

public final class PluginPlaybackKeepAliveKt {
    public static final boolean shouldHoldPluginPlaybackProcess(boolean appInForeground, boolean isPlaying, boolean isPreparing) {
        return !appInForeground && (isPlaying || isPreparing);
    }
}
