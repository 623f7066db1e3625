/*
 * Stand-in for Tencent Shadow's logger registry (Shadow is served by no registry here): the host
 * sets the factory once; the stand-in framework takes its loggers from it.
 */
package com.tencent.shadow.core.common;

public final class LoggerFactory {
    private static volatile ILoggerFactory factory;

    private LoggerFactory() {
    }

    public static void setILoggerFactory(ILoggerFactory loggerFactory) {
        factory = loggerFactory;
    }

    public static Logger getLogger(Class<?> owner) {
        ILoggerFactory current = factory;
        if (current == null) {
            throw new IllegalStateException("No Shadow logger factory was set");
        }
        return current.getLogger(owner.getName());
    }
}
