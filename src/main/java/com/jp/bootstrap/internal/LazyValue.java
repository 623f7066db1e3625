package com.jp.bootstrap.internal;

/** A value computed on its first read: kotlin.Lazy. */
public interface LazyValue {
    Object getValue();
}
