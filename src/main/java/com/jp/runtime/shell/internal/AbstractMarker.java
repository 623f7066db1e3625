/*
 * Declares an empty abstract class that has no members of its own.
 */
package com.jp.runtime.shell.internal;

public abstract class AbstractMarker {}
