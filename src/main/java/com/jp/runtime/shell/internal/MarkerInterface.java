package com.jp.runtime.shell.internal;

/**
 * Declares no methods, so any class can implement it.
 */
public interface MarkerInterface {}
