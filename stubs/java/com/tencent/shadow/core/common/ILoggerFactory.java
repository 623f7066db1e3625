/*
 * Stand-in for Tencent Shadow's logger factory interface (Shadow is served by no registry here).
 */
package com.tencent.shadow.core.common;

public interface ILoggerFactory {
    Logger getLogger(String name);
}
