package com.jp.bootstrap.internal;

/** Runs before the download channel is created; the channel needs no preparation. */
public final class ChannelSetup {
    private ChannelSetup() {
    }

    public static void prepare() {
    }
}
