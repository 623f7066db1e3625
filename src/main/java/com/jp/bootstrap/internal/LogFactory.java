package com.jp.bootstrap.internal;

import android.util.Log;

import com.tencent.shadow.core.common.ILoggerFactory;
import com.tencent.shadow.core.common.Logger;

import org.erdtman.jcs.JsonCanonicalizer;

import java.io.IOException;

/**
 * Two merged roles told apart by the constructor: from JSON bytes, their RFC 8785 canonical form
 * (construction fails on text that is not strict JSON); from id 13, the plugin framework's logger
 * factory, which logs to the platform log.
 */
public final class LogFactory implements ILoggerFactory {
    public final StringBuilder output;

    public LogFactory(byte[] json) {
        try {
            output = new StringBuilder(new JsonCanonicalizer(json).getEncodedString());
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    public LogFactory(int id) {
        if (id != 13) {
            throw new IllegalArgumentException("Unknown factory " + id);
        }
        output = null;
    }

    @Override
    public Logger getLogger(String name) {
        String tag = name.substring(name.lastIndexOf('.') + 1);
        return new Logger() {
            @Override
            public void info(String message) {
                Log.i(tag, message);
            }

            @Override
            public void error(String message, Throwable error) {
                Log.e(tag, message, error);
            }
        };
    }
}
