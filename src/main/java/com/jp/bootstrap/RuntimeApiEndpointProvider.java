/*
 * Offers a call interface, not data, to other components. call answers "origin" with an origin
 * string resolved from the application context. "invalidate" first clears the cached endpoint
 * state under its lock, then returns a newly resolved origin in the same bundle shape. The query,
 * insert, update, delete and getType methods only null-check the uri and return null or 0.
 */
package com.jp.bootstrap;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.jp.bootstrap.internal.EndpointState;
import com.jp.bootstrap.internal.EndpointUtils;

import java.net.URI;

public final class RuntimeApiEndpointProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        // A null method name throws NullPointerException before any lookup.
        method.getClass();
        Context context = getContext();
        
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                if (method.equals("origin")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("origin", EndpointUtils.resolveOrigin(applicationContext));
                    return bundle;
                }
                if (method.equals("invalidate")) {
                    EndpointState state = EndpointUtils.getEndpointState(applicationContext);
                    // Holding state.lock keeps the check of cachedUri and the reset together
                    // against other code that uses the same lock. With a cached URI,
                    // invalidate(uri) is called; with none, only the expiry time is zeroed.
                    synchronized (state.lock) {
                        URI uri = state.cachedUri;
                        if (uri != null) {
                            state.invalidate(uri);
                        } else {
                            state.expiresAt = 0L;
                        }
                    }
                    
                    // The origin is resolved after the lock is released, so that resolution does
                    // not run while holding it.
                    Bundle bundle = new Bundle();
                    bundle.putString("origin", EndpointUtils.resolveOrigin(applicationContext));
                    return bundle;
                }
                // Other method names fall through to ContentProvider's default call, which returns
                // null.
                return super.call(method, arg, extras);
            }
        }
        
        // With no context or no application context, callers get an empty Bundle instead of an
        // exception.
        return new Bundle();
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        uri.getClass();
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        uri.getClass();
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        uri.getClass();
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        uri.getClass();
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        uri.getClass();
        return 0;
    }
}
