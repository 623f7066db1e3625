package com.jp.bootstrap.internal;

import kotlin.jvm.functions.Function1;

/** A one-argument function of the download code. */
public interface Mapper extends Function1<Object, Object> {
}
