package com.jp.bootstrap.internal;

/** Companion of PluginPlaybackKeepAliveService; its constants are on the service. */
public final class KeepAliveCompanion {
}
