/*
 * Replaces every occurrence of the separator with '/', e.g. "a:b" with ':' gives "a/b".
 */
package com.jp.bootstrap.internal;

/** Path string helpers. */
public final class PathUtils {
    private PathUtils() {
    }

    public static String replaceWithSlash(String path, char separator) {
        return path.replace(separator, '/');
    }
}
