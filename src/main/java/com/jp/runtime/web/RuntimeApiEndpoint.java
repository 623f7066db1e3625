/*
 * Asks a content provider in the app's own package for the current API origin, or for a fresh one,
 * and keeps the latest non-empty answer in a shared static field. Both public calls go through
 * callHost, which builds a content URI from the package name, calls the provider with the method
 * name and normalizes the returned "origin" string. remember then stores the result and, when it
 * replaces an earlier non-empty origin, realigns the encrypted API client's clock and notifies the
 * registered listener.
 */
package com.jp.runtime.web;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;

import com.jp.runtime.shell.internal.FailedResult;
import com.jp.runtime.shell.internal.ObjectEquality;

public final class RuntimeApiEndpoint {

    private static final String METHOD_ORIGIN = "origin";
    private static final String METHOD_INVALIDATE = "invalidate";
    private static final String KEY_ORIGIN = "origin";
    /**
     * Starts empty, so the first non-empty origin is stored without counting as a change.
     */
    private static volatile String LAST_ORIGIN = "";
    private static volatile com.jp.runtime.web.RuntimeApiEndpoint.OriginListener ORIGIN_LISTENER;

    public static final RuntimeApiEndpoint INSTANCE = new RuntimeApiEndpoint();

    private RuntimeApiEndpoint() {}

    public final String origin(Context context) {
        context.getClass();
        return remember(context, callHost(context, METHOD_ORIGIN));
    }

    public final String invalidate(Context context) {
        context.getClass();
        return remember(context, callHost(context, METHOD_INVALIDATE));
    }

    public final com.jp.runtime.web.RuntimeApiEndpoint.OriginListener getOriginListener() {
        return ORIGIN_LISTENER;
    }

    public final void setOriginListener(com.jp.runtime.web.RuntimeApiEndpoint.OriginListener originListener) {
        ORIGIN_LISTENER = originListener;
    }

    /**
     * Any failure, such as no provider, a null bundle, a rejected package name or an origin that
     * does not normalize, ends as "" rather than an exception, so callers check for an empty
     * string.
     */
    private final String callHost(Context context, String method) {
        Context applicationContext = context.getApplicationContext();
        Object value;
        try {
            ContentResolver resolver = applicationContext.getContentResolver();
            String packageName = applicationContext.getPackageName();
            packageName.getClass();
            BaseBundle response = resolver.call(
                    Uri.parse("content://" + RuntimeApiEndpointKt.runtimeEndpointAuthority(packageName)),
                    method,
                    null,
                    null
            );
            value = response != null ? response.getString(KEY_ORIGIN) : null;
        } catch (Throwable t) {
            value = new FailedResult(t);
        }
        if (value instanceof FailedResult) {
            value = null;
        }
        String normalizeApiOrigin = RuntimeApiEndpointKt.normalizeApiOrigin((String) value);
        return normalizeApiOrigin == null ? "" : normalizeApiOrigin;
    }

    /**
     * Example: with LAST_ORIGIN empty and origin A, A is stored but nothing is notified; a later
     * origin B stores B, aligns the clock to B and calls onChanged(A, B). An empty origin leaves
     * the stored value untouched and is returned as is.
     */
    private final String remember(Context context, String origin) {
        if (origin.length() != 0) {
            String last = LAST_ORIGIN;
            if (!ObjectEquality.areEqual(last, origin)) {
                LAST_ORIGIN = origin;
                if (last.length() > 0) {
                    RuntimeEncryptedApiClient.INSTANCE.alignClock(origin);
                    com.jp.runtime.web.RuntimeApiEndpoint.OriginListener listener = ORIGIN_LISTENER;
                    if (listener != null) {
                        listener.onChanged(last, origin);
                    }
                }
            }
        }

        return origin;
    }

    public interface OriginListener {
        void onChanged(String previous, String current);
    }
}
