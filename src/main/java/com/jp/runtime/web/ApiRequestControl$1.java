/*
 * Default clock for ApiRequestControl: a singleton whose invoke returns System.nanoTime(), a
 * monotonic reading suited to deadline arithmetic.
 */
package com.jp.runtime.web;

import com.jp.bootstrap.internal.FunctionReferenceBase;
import com.jp.bootstrap.internal.ManagerTask;

final class ApiRequestControl$1 extends FunctionReferenceBase implements ManagerTask {
    public static final ApiRequestControl$1 INSTANCE = new ApiRequestControl$1();

    public ApiRequestControl$1() {
        super(0, System.class, "nanoTime", "nanoTime()J", 0);
    }

    @Override
    public final Long invoke() {
        return System.nanoTime();
    }
}
