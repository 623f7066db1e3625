package com.jp.bootstrap.internal;

/**
 * The API-level gate that the compiler put before a notification channel is built; the caller has
 * already checked for Android 8, so nothing is left to do.
 */
public final class ChannelSetup {
    private ChannelSetup() {
    }

    public static void prepare() {
    }
}
