/*
 * Stand-in for Tencent Shadow's logger (Shadow is served by no registry here): the two levels that
 * the stand-in framework logs at.
 */
package com.tencent.shadow.core.common;

public interface Logger {
    void info(String message);

    void error(String message, Throwable error);
}
