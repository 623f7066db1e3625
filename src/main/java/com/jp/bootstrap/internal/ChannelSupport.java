package com.jp.bootstrap.internal;

/** Runs before the playback channel is created; the channel needs no preparation. */
public final class ChannelSupport {
    private ChannelSupport() {
    }

    public static void prepareChannel() {
    }
}
