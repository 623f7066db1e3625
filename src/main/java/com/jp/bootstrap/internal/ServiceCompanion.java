package com.jp.bootstrap.internal;

/** Companion of JpDataSyncKeepAliveService; its constants are on the service. */
public final class ServiceCompanion {
}
