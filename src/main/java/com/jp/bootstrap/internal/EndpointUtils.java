package com.jp.bootstrap.internal;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.io.ByteStreamsKt;

/** Host helpers: map capacities, normalized files and the API endpoint of the runtime settings. */
public final class EndpointUtils {
    /** The asset with the API origins: {"version": 1, "servers": "https://host[:port] ..."}. */
    private static final String SETTINGS_ASSET = "jp-runtime-settings.json";
    private static final long ORIGIN_TTL_MILLIS = 10 * 60 * 1000L;
    private static EndpointState endpointState;

    private EndpointUtils() {
    }

    public static int mapCapacity(int expectedSize) {
        return CapacityUtils.mapCapacity(expectedSize);
    }

    public static File normalize(File file) {
        return file.toPath().normalize().toFile();
    }

    /** The process's endpoint state, made from the settings asset on first use. */
    public static synchronized EndpointState getEndpointState(Context context) {
        if (endpointState == null) {
            endpointState = new EndpointState(readServers(context));
        }
        return endpointState;
    }

    /** The API origin in use, chosen again once it expired or was invalidated; "" when there is none. */
    public static String resolveOrigin(Context context) {
        EndpointState state = getEndpointState(context);
        synchronized (state.lock) {
            long now = System.currentTimeMillis();
            if (state.cachedUri == null || now >= state.expiresAt) {
                state.cachedUri = state.next();
                state.expiresAt = now + ORIGIN_TTL_MILLIS;
            }
            return state.cachedUri == null ? "" : state.cachedUri.toString();
        }
    }

    private static List<URI> readServers(Context context) {
        List<URI> servers = new ArrayList<>();
        try (InputStream input = context.getAssets().open(SETTINGS_ASSET)) {
            JSONObject settings = new JSONObject(new String(ByteStreamsKt.readBytes(input), StandardCharsets.UTF_8));
            for (String server : settings.optString("servers", "").split("[\\s,]+")) {
                if (!server.isEmpty()) {
                    servers.add(URI.create(server));
                }
            }
        } catch (Exception e) {
            Log.w("JpEndpoint", "Runtime settings are unreadable", e);
        }
        return servers;
    }
}
