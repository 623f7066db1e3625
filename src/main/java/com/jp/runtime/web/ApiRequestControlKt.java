/*
 * Gives a playback connection a fixed 5000 ms connect timeout and a read timeout equal to the
 * request's remaining time.
 */
package com.jp.runtime.web;

import java.net.HttpURLConnection;

public final class ApiRequestControlKt {
    public static final void usePlaybackTimeouts(HttpURLConnection connection, ApiRequestControl control) {
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(control.remainingMillis());
    }
}
