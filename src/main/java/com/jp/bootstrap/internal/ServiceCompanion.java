package com.jp.bootstrap.internal;

/** The companion object of a service; it holds nothing. */
public final class ServiceCompanion {
}
