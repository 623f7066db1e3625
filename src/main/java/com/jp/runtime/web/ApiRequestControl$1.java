/*
 * Default clock for ApiRequestControl: a singleton whose invoke returns System.nanoTime(), a
 * monotonic reading suited to deadline arithmetic.
 */
package com.jp.runtime.web;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class ApiRequestControl$1 extends FunctionReferenceImpl implements Function0 {
    public static final ApiRequestControl$1 INSTANCE = new ApiRequestControl$1();

    public ApiRequestControl$1() {
        super(0, System.class, "nanoTime", "nanoTime()J", 0);
    }

    @Override
    public final Long invoke() {
        return System.nanoTime();
    }
}
