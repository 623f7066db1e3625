/*
 * Stores the device id and access token in a private SharedPreferences file and turns them into
 * request headers. sync validates and writes both, then clears or flushes the progress outbox
 * depending on whether a token is now present. accessToken, hasAccessToken and applyHeaders read
 * the same file and treat a blank token as absent.
 */
package com.jp.runtime.web;

import android.content.Context;
import android.content.SharedPreferences;


import java.net.HttpURLConnection;

import kotlin.text.StringsKt;

public final class RuntimeClientSession {

    private static final String PREFERENCES = "jp-runtime-client-session";
    private static final String DEVICE_ID = "device-id";
    private static final String ACCESS_TOKEN = "access-token";

    public static final RuntimeClientSession INSTANCE = new RuntimeClientSession();

    private RuntimeClientSession() {}

    public final void sync(Context context, String accessToken, String deviceId) {
        context.getClass();
        deviceId.getClass();
        String validDeviceId = StringsKt.trim((CharSequence) deviceId).toString();
        // The device id is kept only if its trimmed length is 16 to 200 inclusive. Otherwise the
        // call fails before anything is written, so any stored token is left as it was.
        if (16 > validDeviceId.length() || validDeviceId.length() >= 201) {
            validDeviceId = null;
        }
        if (validDeviceId == null) {
            throw new IllegalArgumentException("invalid_device_id");
        }

        // A null or all-whitespace token counts as signed out: the stored token is removed rather
        // than kept.
        String token = accessToken != null ? StringsKt.trim((CharSequence) accessToken).toString() : null;
        if (token == null) {
            token = "";
        }
        if (token.length() <= 0) {
            token = null;
        }

        // apply updates the in-memory values at once and writes to disk in the background, so the
        // progress flush started below already sees the new token.
        SharedPreferences.Editor edit = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(DEVICE_ID, validDeviceId);
        if (token == null) {
            edit.remove(ACCESS_TOKEN);
        } else {
            edit.putString(ACCESS_TOKEN, token);
        }
        edit.apply();

        // flushNow posts nothing without a token, so queued progress is discarded on sign-out;
        // with a token, pending records are handed to the background flush.
        if (token == null) {
            RuntimeProgressReporter.INSTANCE.clear(context);
        } else {
            RuntimeProgressReporter.INSTANCE.flush(context);
        }
    }

    public final String accessToken(Context context) {
        context.getClass();
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(ACCESS_TOKEN, null);
        return token == null || StringsKt.isBlank(token) ? null : token;
    }

    /**
     * The stored device id must again be 16 to 200 characters long and the token non-blank, or the
     * matching header is left off. setRequestProperty replaces any value already set for these
     * header names.
     */
    public final void applyHeaders(Context context, HttpURLConnection connection) {
        context.getClass();
        connection.getClass();
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId != null) {
            boolean validDeviceId = 16 <= deviceId.length() && deviceId.length() < 201;
            if (!validDeviceId) {
                deviceId = null;
            }
        }

        if (deviceId != null) {
            connection.setRequestProperty("X-Device-ID", deviceId);
        }

        String token = preferences.getString(ACCESS_TOKEN, null);
        if (token != null) {
            boolean tokenPresent = !StringsKt.isBlank(token) ? true : false;
            if (!tokenPresent) {
                token = null;
            }
        }

        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer ".concat(token));
        }
    }

    public final boolean hasAccessToken(Context context) {
        context.getClass();
        String token = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(ACCESS_TOKEN, null);
        return token != null && !StringsKt.isBlank(token) ? true : false;
    }
}
